/*
 * Holds one TCP connection and a background thread that reads framed packets from it. connect
 * opens the socket and starts the thread running receive. receive rebuilds each packet from the
 * 6-byte header, whose total length sits at offset 2, and hands complete packets to the shared
 * PacketQueue. It calls onPacket only for the first packet of a connection. send writes raw bytes
 * under the object's lock. A write failure, a missing stream or a read error reports onConnLost;
 * for read errors this is skipped once disconnect has been called. Each successful connect takes
 * the next number from a class-wide counter, and that number tags the packets the connection
 * queues.
 */
package cn.cyrelio.mobilevideo.socket;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class ClientSocket implements Runnable
{
	private PacketQueue packetQueue = PacketQueue.getInstance();	
	private SocketListener socketListener = null;
	/**
	 * This counter is shared by all instances; connect pre-increments it, so the first id given
	 * out is 1.
	 */
	private static int iClientID = 0;
	private int iCurrentClientID = 0;
	private Socket m_socket = null;
	private DataOutputStream m_Sender = null;
	private DataInputStream m_Recver = null;
	private boolean bThreadRun = false;
	private Thread pThread = null;
	/**
	 * Set at connect and after each complete packet; sends do not reset it.
	 */
	private long    iIdleStartTime = 0;
	/**
	 * Set by disconnect so the read failure caused by closing the stream is not reported as a lost
	 * connection; connect clears it.
	 */
	private boolean userTrigDisconnect = false;

	private ClientSocket() {}
	public ClientSocket(SocketListener socketListener){
		this.socketListener = socketListener;
	}
	
	public int getConnectID(){
		return iCurrentClientID;
	}
	public long idleDuration(){
		return System.currentTimeMillis() - iIdleStartTime;
	}
	
	private void idle(){
		iIdleStartTime = System.currentTimeMillis();
	}
	/**
	 * Returns the new connection id, or -1 if the connect fails or a socket is already held. A
	 * failed connect holds none. The connect timeout is 2000 ms.
	 */
	public int connect(String strIP, int iPort) {
		System.out.println(">>>>>>>>connect ip "+strIP);
		int iResult = -1;
		try {
			if(m_socket==null)
			{	System.out.println(">>>>>>>> ClientSocket connect()-----m_socket==null new");
				m_socket = new Socket();
				m_socket.connect(new InetSocketAddress(strIP, iPort),2000);  //链接
				m_socket.setKeepAlive(true);
				if (m_socket != null) {
					m_Recver = new DataInputStream(m_socket.getInputStream());
					m_Sender = new DataOutputStream(m_socket.getOutputStream());
					idle();
					bThreadRun = true;
					pThread = new Thread(this);
					pThread.start();
					iCurrentClientID = ++iClientID;
					iResult = iCurrentClientID;
				}
			}
			else{
				System.out.println(">>>>>>>> ClientSocket connect()-----m_socket != null");
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			try {
				m_socket.close();
			} catch (IOException e2) {
			}
			m_socket = null;
		}
		userTrigDisconnect = false;
		return iResult;
	}

	/**
	 * Returns false and calls onConnLost when the stream is null or the write fails; the socket is
	 * left open either way.
	 */
	public boolean send(byte[] pBuf, int iBufLength) 
    {
		boolean bResult=false;
		
		if (m_Sender != null) 
		{
			try 
			{
				synchronized (this)
				{
					m_Sender.write(pBuf, 0, iBufLength);
					bResult=true;
				}	
			} 
			catch (IOException e) 
			{
				Log.e("VV", "ClientSocket send fail");
				e.printStackTrace();
				if(socketListener!=null){
					socketListener.onConnLost();
				}
			}
		}else
		{	
			System.out.println(">>>>>>>> ClientSocket    send()    m_Sender==null");
			if(socketListener!=null){
				socketListener.onConnLost();
			}
		}
		return bResult;
	}

	/**
	 * Closing the input stream makes a blocked read throw. Because userTrigDisconnect is already
	 * set, the reader then exits without calling onConnLost. An exception partway leaves the later
	 * resources open and m_socket set.
	 */
	public void disconnect() 
	{
		userTrigDisconnect = true;
		bThreadRun=false;
		
		try 
		{
			Thread.sleep(50);
			
			if(m_socket==null){return;}
			if(m_Recver!=null)
			{
				m_Recver.close();
				System.out.println(">>>>>>>> disconnect()-----m_Recver!=null close()");
				m_Recver=null;
			}
			if(m_Sender!=null)
			{
				m_Sender.close();
				System.out.println(">>>>>>>> disconnect()-----m_Sender!=null close()");
				m_Sender=null;
			}
			
			if(pThread!=null)
			{
				pThread.interrupt();
				System.out.println(">>>>>>>> disconnect()-----pThread!=null interrupt()");
			}
			
			if(m_socket!=null){
				m_socket.close();
				m_socket = null;
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void receive() throws ArrayIndexOutOfBoundsException
	{
		byte[] pRecvBuf = new byte[AlgorithmClass.getDefaultBufferSize()];
		int iBufLength = 0;
		int iWritePosition = 0;
		// iWritePosition counts bytes already in pRecvBuf; iHopeReadLength counts bytes still
		// wanted for the current header or body.
		int iHopeReadLength = AlgorithmClass.getDefaultProtocolHeadLength();
		int iReadLength;
		boolean notified = false;
		while (bThreadRun&&m_Recver!=null) 
		{		
			try {
				
				// A header declaring a total length of 6 or less leaves nothing to read, so this
				// throws on the next pass and the loop ends as a lost connection.
				if(iHopeReadLength<=0){
					throw new RuntimeException(">>>>>>>>hopereadlength<0");
				}
				
				iReadLength = m_Recver.read(pRecvBuf, iWritePosition, iHopeReadLength);
				
				if (iReadLength == -1) 			//end of stream, the peer closed the connection
				{	
					Log.e("VV", "ClientSocket recv fail");
					throw new IOException("connection closed by peer");
				}				
				else if (iReadLength == iHopeReadLength)	//all requested bytes are received
				{		
					iWritePosition += iReadLength;
					iHopeReadLength -= iReadLength;
					if (iWritePosition == AlgorithmClass.getDefaultProtocolHeadLength())  //protocol head is complete, packet length is set
					{ 
						// For example, a stored length of 106 leaves 100 body bytes to read into
						// pRecvBuf[6..105].
						iBufLength = AlgorithmClass.getIntValue(pRecvBuf, 2);					
						iHopeReadLength = iBufLength - AlgorithmClass.getDefaultProtocolHeadLength();	
						
						// The packet is skipped and reading starts again at the next header.
						if (iHopeReadLength + iWritePosition > AlgorithmClass.getDefaultBufferSize()) 					
						{	
							m_Recver.skipBytes(iHopeReadLength);
							iWritePosition = 0;
							iHopeReadLength = AlgorithmClass.getDefaultProtocolHeadLength();
							Log.e("UU", "recv error");
						}	
					}else //a packet is completely received
					{
						// When the queue is full the packet is dropped and the loop carries on,
						// since the return value is ignored.
						packetQueue.addPacketToQueue(getConnectID(), pRecvBuf, iWritePosition);
						if(!notified){
							if(socketListener!=null){
								socketListener.onPacket();
							}
							notified = true;
							System.out.println(">>>>>>>> ClientSocket receive() after onPacket()");
						}
						idle();
						iWritePosition = 0;
						iHopeReadLength = AlgorithmClass.getDefaultProtocolHeadLength();
					}	
				}
				else if (iHopeReadLength > iReadLength)
				{
					iWritePosition += iReadLength;
					iHopeReadLength -= iReadLength;
				}
				
			} catch (Exception e) 
			{	
				e.printStackTrace();
				{
					Log.e("VV", "ClientSocket recv except");

				}
				// Any exception ends the thread; the socket is not closed here.
				if(!userTrigDisconnect){
					if(socketListener!=null){
						socketListener.onConnLost();
					}
					System.out.println(">>>>>>>> ClientSocket receive() after onConnLost()");
				}
				else
					System.out.println(">>>>>>>> ClientSocket receive() userTrigDisconnect");
				
				break;
			}
		}
	}

	@Override
	public void run() {
		receive();
	}
}
