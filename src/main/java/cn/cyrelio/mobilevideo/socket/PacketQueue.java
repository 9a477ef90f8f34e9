/*
 * Fixed ring of preallocated Packet slots shared by every caller of getInstance. addPacketToQueue
 * copies each packet into the slot at the write index, and getPacketFromQueue hands slots out in
 * arrival order from the read index. All index and count changes happen under one lock object.
 */
package cn.cyrelio.mobilevideo.socket;

import android.util.Log;

import cn.cyrelio.mobilevideo.util.AlgorithmClass;

public class PacketQueue {
	private static PacketQueue instance = null;	
	private PacketQueue(){
		pPacketQueue = new Packet[AlgorithmClass.getMaxPacketCount()];
		for ( int iLoop = 0; iLoop < AlgorithmClass.getMaxPacketCount(); iLoop++ )
		{
			pPacketQueue[iLoop] = new Packet();
		}		
	}
	public static PacketQueue getInstance() {
		if(instance == null){
			instance = new PacketQueue();
		}			
		return instance;
	}
	
	private Packet[] pPacketQueue = null;
	private int iPacketCount = 0;
	private int iWritePtr = 0;
	private int iReadPtr = 0;
	
	private final byte[] lock = new byte[0];
	
	/**
	 * When all slots are full the packet is dropped and false is returned.
	 */
	boolean addPacketToQueue(int iConnectID,byte[] pBuf,int iBufLength)
	{		
		boolean bResult = false;		
		synchronized(lock)
		{			
			if (iPacketCount < AlgorithmClass.getMaxPacketCount()) {
				pPacketQueue[iWritePtr].iBufLength = iBufLength;
				pPacketQueue[iWritePtr].iConnectID = iConnectID;
				AlgorithmClass.copyArray(pPacketQueue[iWritePtr].pBuf, pBuf, iBufLength);
				iWritePtr++;
				iPacketCount++;
				if (iWritePtr >= AlgorithmClass.getMaxPacketCount()) {
					iWritePtr = 0;
				}
				bResult = true;
			}
			else{
				Log.e("UU", "addPacketToQueue fail iPacketCount="+iPacketCount);
			}
			return bResult;
		}
	}
	
	/**
	 * Returns the queue's own slot rather than a copy, or null when empty; its contents are
	 * overwritten once the write index wraps round to that slot.
	 */
	public Packet getPacketFromQueue() 
	{
		Packet pResult = null;	
		
		synchronized(lock)
		{	
			if ( iPacketCount > 0 )
			{			
				pResult = pPacketQueue[iReadPtr];
				iPacketCount--;
				iReadPtr++;
				if ( iReadPtr >= AlgorithmClass.getMaxPacketCount() )
				{
					iReadPtr = 0;
				}
			}
			return pResult;
		}
	}
}
