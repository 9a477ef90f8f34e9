/*
 * Runs a binary request and reply protocol over two sockets. The center connection carries login,
 * node lists, alarms, camera control and settings. The transfer connection carries video, audio
 * and talk data. ProtocolDiffThread takes packets from PacketQueue and diffProtocol routes them by
 * connection id and command byte. A waiting request fills the shared sendBuf, names its reply in
 * serverWaitProtocol and blocks on a Notifier until diffProtocol stores the reply in currentNode
 * and wakes it. Video packets go through VideoDataSort into putVideo2Buf, which reads the frame
 * size from SPS data, holds frames back until an IDR frame and feeds FrameBufClass. Call init
 * before any waiting request, and requestKey before login.
 */
package cn.cyrelio.mobilevideo.core;

import android.database.Cursor;
import android.util.Log;

import cn.cyrelio.mobilevideo.entity.VideoNode;
import cn.cyrelio.mobilevideo.service.DatabaseAdapter;
import cn.cyrelio.mobilevideo.socket.ClientSocket;
import cn.cyrelio.mobilevideo.socket.Packet;
import cn.cyrelio.mobilevideo.socket.PacketQueue;
import cn.cyrelio.mobilevideo.socket.SocketListener;
import cn.cyrelio.mobilevideo.sort.AudioDataSort;
import cn.cyrelio.mobilevideo.sort.StreamCallback;
import cn.cyrelio.mobilevideo.sort.VideoDataSort;
import cn.cyrelio.mobilevideo.util.AlgorithmClass;
import cn.cyrelio.mobilevideo.util.Base16Utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ProtocolProcessor
{
	/**
	 * Command bytes carried in byte 1 of a packet; replies are matched against the same byte.
	 */
	static final byte GET_MEDIA_RECORD=(byte)0xdc;
	static final byte GET_USER_LIST=(byte)0xd4;
	static final byte PROTOCOL_DEFENCE=0x20;
	static final byte PROTOCOL_HEARTBEAT=(byte)0xc1;
	static final byte PROTOCOL_LOGIN=(byte)0xc0;
	static final byte PROTOCOL_NODESTATUS=(byte)0x8b;
	static final byte PROTOCOL_PTZ=(byte)0x85;
	static final byte PROTOCOL_REQ_KEY=(byte)0xd0;
	static final byte PROTOCOL_REQ_TRANSFER=(byte)0x8f;
	static final byte PROTOCOL_REQ_VIDEO=(byte)0x83;
	static final byte PROTOCOL_REQ_XML=(byte)0x81;
	static final byte PROTOCOL_TALKDATA=0x38;
	static final byte SET_MEDIA_RECORD=(byte)0xdb;

	/**
	 * Made by the first getInstance call and then reused, so every caller shares the sockets,
	 * buffers and threads below.
	 */
	private static ProtocolProcessor instance=null;
	/**
	 * Loop condition of both worker threads: init sets it and unInit clears it, so each loop ends
	 * after its current sleep or poll.
	 */
	private static boolean threadRunning=false;

	/**
	 * Stored only after a successful login, then copied as at most 8 bytes into every non-direct
	 * transfer request.
	 */
	private static String usrName="";
	/**
	 * Count of nodes parseNode has inserted, capped at 6000 and reset by unInit. nodeNotified
	 * makes sure reaching the cap wakes the xmlHandleLock waiters only once.
	 */
	private static int nodeTotal=0;
	private static boolean nodeNotified=false;
	
	/**
	 * Sequence value read from offset 15 of each alarm reply and written back at offset 15 of the
	 * next alarm request.
	 */
	private static int alertSeq=0;
	/**
	 * Alarm flags per device id, as read from alarm packets; each packet overwrites the entry for
	 * every device it lists.
	 */
	static Map<Integer,AlertState> alertMap=new HashMap<Integer, AlertState>();
	/**
	 * Four 0/1 alarm flags of one device; getAlertState(0..3) returns a1..a4, and any other index
	 * returns -1.
	 */
	class AlertState {
		int a1,a2,a3,a4;
		public AlertState(int a1,int a2,int a3,int a4) {
			this.a1=a1;
			this.a2=a2;
			this.a3=a3;
			this.a4=a4;
		}
		int getAlertState(int seq) {
			switch(seq) {
			case 0:
				return a1;
			case 1:
				return a2;
			case 2:
				return a3;
			case 3:
				return a4;
			default:
				return -1;
			}
		}
	}
	
	/**
	 * Camera settings block: doTerminateProtocol fills it from bytes 19 to 39 of a 0x23/0xd3
	 * reply, and myYTControl writes it back in the same order at bytes 28 to 48 of an HD zoom
	 * command.
	 */
	private byte szResolution;
	private byte szWhiteBalance;
	private byte szRedGain;
	private byte szBlueGain;
	private byte szFocusing;
	private byte szFocusAdjust;
	private byte szZoomAdjust;
	private byte szExposureMode;
	private byte szShutterSpeed;
	private byte szAperture;
	private byte szExposureGain;
	private byte szExposureCompensation;
	private byte szExposureAdjust;
	private byte szFlipHorizontal;
	private byte szFlipVertical;
	private byte szAutoSwitch;
	private byte szDayandNightMode;
	private byte szSharpnessAdjust;
	private byte szTemp1;
	private byte szTemp2;
	private byte szZoomSpeed;
	
	/**
	 * Talk bytes left over by the last doTalk call that did not fill a whole 160-byte frame; the
	 * next call sends them first.
	 */
	private byte[] talkLeftData=null;
	private int talkLeftDataLen=0;

	/**
	 * Set by requestVideo. It decides whether 0x39 video packets are handled and whether Heartbeat
	 * checks for a stalled stream. It is volatile because the dispatcher and heartbeat threads
	 * both read it.
	 */
	volatile boolean videoOn=false; 

	private VideoDataSort m_VideoSort = null;
	private AudioDataSort m_AudioSort = null;
	
	private DatabaseAdapter dbAdapter=DatabaseAdapter.getDefault();
	/**
	 * keyBuf holds the 8 bytes from the REQ_KEY reply, which userLogin mixes into its hash.
	 * clientID stays 0 until requestKey and then goes at offset 6 of nearly every packet.
	 */
	private byte[] keyBuf=new byte[8];
	private int clientID=0;
	
	/**
	 * Reply handed from the dispatcher thread to the waiting request. Requests clear it before
	 * sending and after reading, so a reply left over from an earlier request is not taken as the
	 * new one.
	 */
	private Packet currentNode=null;
	
	/**
	 * One notifier per socket. serverWaitProtocol is the command byte that diffProtocol compares
	 * with center packets to spot the awaited reply.
	 */
	private Notifier centerNotifier=new Notifier();
	private Notifier transferNotifier=new Notifier();
	private byte serverWaitProtocol=0;
	
	/**
	 * Frame type of the last video frame, byte 20 masked with 0x5f; 0x80 means no frame since the
	 * last disconnectTransfer.
	 */
	private byte frameCodeType=(byte)0x80;
	
	private ProtocolProcessor.ProtocolDiffThread protocolThread=null;
	private ProtocolProcessor.Heartbeat heartThread=null;
	
	/**
	 * Last PTZ request. The worker thread reads these fields when it runs, so a later call changes
	 * what a running worker sends.
	 */
	private PTZControlNode ytControlNode=new PTZControlNode();
	private PTZControlWorker ytControlThread=null;
	/**
	 * Parameters of the last connected requestVideo, so that Heartbeat can repeat the call. IP or
	 * port 0 means nothing is playing.
	 */
	private VideoCurrentPlayNode currentPlayNode=new VideoCurrentPlayNode();
	
	/**
	 * lastRecvTimestamp is the time of the last video packet or video request; lastSentTimestamp
	 * is the last time takeVideoFromSorter drained. A gap over 1200 ms between them lets a broken
	 * sequence be dropped.
	 */
	private static long lastRecvTimestamp;
	private static long lastSentTimestamp;
	
	/**
	 * Outgoing buffer shared by most request methods; each clears and refills it, so a packet
	 * stays here only until the next request.
	 */
	private byte[] sendBuf=new byte[AlgorithmClass.getDefaultBufferSize()];
	
	/**
	 * Cleared by waitFrameOk once a frame passes its check. Set again by every new video request,
	 * disconnect, size change or failed frame add.
	 */
	private volatile boolean waitIDRFlag=true;//true while waiting for an IDR frame
	
	/**
	 * Size from the last valid SPS. It stays 0 until the first IDR frame, so the first size is
	 * stored without calling onVideoSizeChanged.
	 */
	private int videoWidth=0;
	private int videoHeight=0;
	
	/**
	 * When takeVideoFromSorter removes the key this equals, it moves this to the sorter's last
	 * key.
	 */
	private static NaluKey maxSeqKey;
	
	/**
	 * Set only once requestVideo has connected the transfer socket; without it requestAudio sends
	 * nothing.
	 */
	private boolean isTransferConnected=false;
	
	private final byte[] stepPTZLock= new byte[0];
	
	boolean isLogin=false;
	/**
	 * Set by reqTransferParam when the reply gives only a device address. It selects the 23-byte
	 * 0x0c packet form for video and audio requests. priv is the 4-byte value at offset 571 of the
	 * login reply; listening decides whether talk data is decoded.
	 */
	private boolean directLink=false;
	public int priv;
	boolean listening=false;
	
	/**
	 * onPacket does nothing, because ProtocolDiffThread reads packets from PacketQueue. Loss of
	 * the center link is reported to KaerController.onCenterConnLost.
	 */
	private SocketListener centerSocketListener=new SocketListener() {
		public void onPacket() {}
		
		@Override
		public void onConnLost() {
			System.out.println(">>>>>>>> center conn  lost");
			KaerController.getInstance().onCenterConnLost();
		}
	};
	
	/**
	 * Loss of the transfer link is only logged; Heartbeat's idle check is what reconnects the
	 * video.
	 */
	private SocketListener transferSocketListener=new SocketListener() {
		@Override public void onPacket() {}
		
		@Override
		public void onConnLost() {
			System.out.println(">>>>>>>> transfer conn  lost");
		}
	};
	
	/**
	 * Each socket has its own connect id, and diffProtocol uses it to tell center packets from
	 * transfer packets.
	 */
	private ClientSocket serverConn=new ClientSocket(centerSocketListener);
	private ClientSocket transferConn=new ClientSocket(transferSocketListener);
	
	/**
	 * Fallback for center packets that no other branch of diffProtocol claims. Only a 0x23 packet
	 * carrying the 0xd3 sub-command at byte 15, the reply to requestHDVideoParam, is used: its 21
	 * bytes from 19 to 39 replace the settings cache. Every other packet is ignored.
	 */
	private void doTerminateProtocol(Packet pNode)
	{
		if(pNode.pBuf[1] == 0x23 && pNode.pBuf[15] == (byte)0xd3)
		{
			szResolution = pNode.pBuf[19];
			szWhiteBalance = pNode.pBuf[20];
			szRedGain = pNode.pBuf[21];
			szBlueGain = pNode.pBuf[22];
			szFocusing = pNode.pBuf[23];
			szFocusAdjust = pNode.pBuf[24];
			szZoomAdjust = pNode.pBuf[25];
			szExposureMode = pNode.pBuf[26];
			szShutterSpeed = pNode.pBuf[27];
			szAperture = pNode.pBuf[28];
			szExposureGain = pNode.pBuf[29];
			szExposureCompensation = pNode.pBuf[30];
			szExposureAdjust = pNode.pBuf[31];
			szFlipHorizontal = pNode.pBuf[32];
			szFlipVertical = pNode.pBuf[33];
			szAutoSwitch = pNode.pBuf[34];
			szDayandNightMode = pNode.pBuf[35];
			szSharpnessAdjust = pNode.pBuf[36];
			szTemp1 = pNode.pBuf[37];
			szTemp2 = pNode.pBuf[38];
			szZoomSpeed = pNode.pBuf[39];
		}
	}
	
	
	/**
	 * Returns the one shared instance, creating it on first use.
	 */
	public static ProtocolProcessor getInstance()
	{
		if(instance==null)
		{
			instance=new ProtocolProcessor();
		}
		return instance;
	}
	
	/**
	 * Resets the alarm state and the play node, then starts a new dispatcher and a new heartbeat
	 * thread, interrupting any earlier ones. Waiting requests depend on it, because only
	 * ProtocolDiffThread wakes them.
	 */
	void init()
	{
		alertSeq=0;
		alertMap.clear();
		
		currentPlayNode.IP=0;
		currentPlayNode.port=0;
		
		// Set before the threads start, because both loops test it as soon as they run.
		threadRunning=true;
		
		if(protocolThread!=null)
		{
			protocolThread.interrupt();
			protocolThread=null;
		}
		protocolThread=new ProtocolDiffThread();
		protocolThread.start();
		
		if(heartThread!=null)
		{
			heartThread.interrupt();
			heartThread=null;
		}
		heartThread=new Heartbeat();
		heartThread.start();
	}
	
	/**
	 * Stops both threads by clearing threadRunning and interrupting them. Closes both sockets.
	 * Resets the node counters, so the next node list is stored from the start again, and empties
	 * the NALU sorter.
	 */
	void unInit()
	{
		threadRunning=false;
		isLogin=false;
		
		if(protocolThread!=null)
			protocolThread.interrupt();
		if(heartThread!=null)
			heartThread.interrupt();
		
		serverConn.disconnect();
		transferConn.disconnect();
		
		nodeTotal=0;
		nodeNotified=false;
		
		clrNaluSorter();
	}
	
	/**
	 * Returns 0 when a reply came within iTimeOut ms and currentNode holds it. Returns -1 when the
	 * send fails or the wait times out. The awaited command is taken from pBuf[1], and the caller
	 * must read currentNode before the next request clears it.
	 */
	private int sendReqWaitForServer(byte[] pBuf,byte bType,int iLength,int iTimeOut)
	{
		int iResult=-1;

		// The reply can be handled before send returns, so it is expected before sending, and the
		// notifier is held until the wait starts, so that the reply's wakeup is not lost.
		synchronized(centerNotifier)
		{
			currentNode=null;
			serverWaitProtocol=pBuf[1];
			if(serverConn.send(pBuf, iLength))
			{
				centerNotifier.wakeup();
				if(centerNotifier.waitForReply(iTimeOut))
				{
					if(currentNode!=null)
						iResult=0;
				}
			}
		}
		
		return iResult;
	}
	
	/**
	 * Same handshake on the transfer socket. serverWaitProtocol is left alone, because
	 * diffProtocol hands every 0x0c transfer packet to this waiter whatever it is.
	 */
	private int sendReqWaitForTransfer(byte[] pBuf,byte bType,int iLength,int iTimeOut)
	{
		int iResult=-1;

		// as for the center: the reply is expected before sending, and the notifier held until the wait
		synchronized(transferNotifier)
		{
			currentNode=null;
			if(transferConn.send(pBuf, iLength))
			{
				transferNotifier.wakeup();
				if(transferNotifier.waitForReply(iTimeOut))
				{
					if(currentNode!=null)
						iResult=0;
				}
			}
		}

		return iResult;
	}
	
	/**
	 * Sends the current clientID, which is 0 on the first call, in a 5-byte body. A matching reply
	 * supplies the new clientID at offset 6 and the 8-byte key at offset 10, which userLogin
	 * needs. Returns false on a timeout or a reply with another command.
	 */
	private boolean requestKey()
	{
		boolean bResult=false;
		
		AlgorithmClass.setIntValue(sendBuf,6,clientID);
		
		int iLength=AlgorithmClass.makePackage(sendBuf,PROTOCOL_REQ_KEY,5);
		// Written after makePackage as the fifth body byte. Five body bytes give an 11-byte
		// packet, the same size requestTransferKey builds by hand.
		sendBuf[10]=0x04;
		
		currentNode=null;
		if(sendReqWaitForServer(sendBuf,PROTOCOL_REQ_KEY,iLength,2000)==0)
		{
			if(currentNode!=null && currentNode.pBuf[1]==PROTOCOL_REQ_KEY)
			{
				clientID=AlgorithmClass.getIntValue(currentNode.pBuf, 6);
				AlgorithmClass.copyArray(keyBuf, 0, currentNode.pBuf, 10, 8);

				currentNode=null;
				bResult=true;
			}
		}
		
		return bResult;
	}

	/**
	 * Builds a 24-byte block of name, key and password, each in an 8-byte zero-padded slot, and
	 * hashes it with getMinMD5 into the 16 bytes placed at offset 58. The name also goes in clear
	 * at offset 42, and the packet is 74 bytes. Returns the status byte at offset 42 of the reply,
	 * where 0x0d means success to the caller, or -1 when no login reply came.
	 */
	private int userLogin(String strUserName,String strUserPass)
	{
		int iResult=-1;
		
		// Clears the whole buffer so that unused bytes of the 74-byte packet go out as zeros.
		AlgorithmClass.memSet(sendBuf, (byte)0x00, AlgorithmClass.getDefaultBufferSize());

		byte[] bSendKeybuf=new byte[24];
		AlgorithmClass.memSet(bSendKeybuf, (byte)0x00, 24);
		AlgorithmClass.copyString(bSendKeybuf, 0, strUserName, 8);
		AlgorithmClass.copyArray(bSendKeybuf, 8, keyBuf, 0,8);
		AlgorithmClass.copyString(bSendKeybuf, 16, strUserPass, 8);
		bSendKeybuf=AlgorithmClass.getMinMD5(bSendKeybuf,bSendKeybuf);

		sendBuf[0]=(byte)0xff;
		sendBuf[1]=PROTOCOL_LOGIN;
		AlgorithmClass.setIntValue(sendBuf, 2, 74);
		
		AlgorithmClass.setIntValue(sendBuf,6,clientID);

		AlgorithmClass.copyString(sendBuf, 42, strUserName, 8);
		
		AlgorithmClass.copyArray(sendBuf,58,bSendKeybuf,0,16);

		if(sendReqWaitForServer(sendBuf,PROTOCOL_LOGIN,74,2000)==0)
		{
			if(currentNode!=null)
			{
				if(currentNode.pBuf[1]==PROTOCOL_LOGIN)
				{
					// This is a signed byte, so a status above 0x7f comes back negative.
					iResult=currentNode.pBuf[42];
					priv=AlgorithmClass.getIntValue(currentNode.pBuf, 571);
					
					currentNode=null;
				}
			}
		}

		System.out.println(">>>>>>>>login priv : "+Integer.toBinaryString(priv));
		
		return iResult;
	}
	
	/**
	 * Encrypts both passwords with encrypt under a constant key; each comes out as 8 bytes. The
	 * new password goes at offset 10 and the old one at 19, each in a 9-byte field whose last byte
	 * stays zero, giving a 28-byte packet. Returns 0 only when byte 10 of the 96 reply is 0x0d,
	 * otherwise -1. Any exception from encrypt is passed on to modifyPasswd.
	 */
	private int sendModifyPasswd(String strOldPass, String strNewPass)throws Exception{
		byte[] encNewPasswd=ProtocolProcessor.encrypt("CHANGEME".getBytes(),strNewPass);
		int i=0;
		System.out.println("");
		
		byte[] encOldPasswd=ProtocolProcessor.encrypt("CHANGEME".getBytes(),strOldPass);
		for(i=0;i<encOldPasswd.length;i++)
			System.out.printf(">>>>>>>> %X",encOldPasswd[i]);
		
		int iResult=-1;
		AlgorithmClass.memSet(sendBuf, (byte)0, AlgorithmClass.getDefaultBufferSize());
		sendBuf[0]=(byte)0xff;
		sendBuf[1]=96;
		AlgorithmClass.setIntValue(sendBuf, 2, 28);
		AlgorithmClass.setIntValue(sendBuf,6,clientID);
		System.arraycopy(encNewPasswd, 0,sendBuf, 10, encNewPasswd.length);
		System.arraycopy(encOldPasswd, 0,sendBuf, 19, encOldPasswd.length);
		if(sendReqWaitForServer(sendBuf,(byte)96,28,2000)==0)
		{
			if(currentNode!=null)
			{
				if(currentNode.pBuf[1]==96)
				{
					System.out.println(">>>>>>>>modify passwd reply : "+(int)currentNode.pBuf[10]);
					if(currentNode.pBuf[10]==0x0d){
						iResult=0;
					}else{
						iResult=-1;
					}
					currentNode=null;
				}
			}
		}
		
		return iResult;
	}
	
	/**
	 * Drops any earlier center session, then connects, fetches the key and logs in, in that order.
	 * Only a status of 0x0d sets isLogin and records usrName for later transfer requests. Returns
	 * -1 when the connect or the key request fails.
	 */
	int userLogin(String strIp,int iPort,String strUserName,String strUserPass)
	{
		int iResult=-1;
		
		if(serverConn!=null)
		{
			serverConn.disconnect();

			if(serverConn.connect(strIp, iPort)!=-1)
			{
				if(requestKey())
				{
					System.out.println(">>>>>>>> requestKey ok");
					iResult=userLogin(strUserName,strUserPass);
				}
			}
			else
			{
				System.out.println(">>>>>>>> Connect center failed");
			}
		}
		else
		{
			System.out.println(">>>>>>>> serverConn == null");
		}
		if(iResult==0x0d)
		{
			isLogin=true;
			usrName=strUserName;
		}
		System.out.println(">>>>>>>>userLogin"+iResult);
		return iResult;
	}

	/**
	 * Returns -1 when sendModifyPasswd throws, after printing the stack trace.
	 */
	int modifyPasswd(String strOldPass, String strNewPass){
		int iResult=-1;
		if(serverConn!=null){
			try {
				iResult = sendModifyPasswd(strOldPass, strNewPass);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return iResult;
	}

	/**
	 * The body is the clientID followed by the low 16 bits of each id from offset 10. For example,
	 * three ids give 4+6=10 body bytes. The reply body from offset 10 is copied into pResultBuf
	 * only when it fits; otherwise pResultBuf is left as it was, and the reply is still used up.
	 */
	void getNodeStatus(int[] iVid,byte[] pResultBuf)
	{
		AlgorithmClass.memSet(sendBuf, (byte)0x00, AlgorithmClass.getDefaultBufferSize());
		
		int iBufLength=0;
		
		AlgorithmClass.setIntValue(sendBuf,6,clientID);
		iBufLength+=4;

		for(int iLoop=0;iLoop<iVid.length;iLoop++)
		{
			// Stops adding ids once their 2-byte slots would run past the end of the shared
			// buffer.
			if((iLoop*2)<(AlgorithmClass.getDefaultBufferSize()-6))
			{
				AlgorithmClass.setWordValue(sendBuf, (iLoop*2)+10, (short)(iVid[iLoop]&0xffff));
				iBufLength+=2;
			}
			else
			{
				break;
			}
		}
		
		iBufLength=AlgorithmClass.makePackage(sendBuf, PROTOCOL_NODESTATUS, iBufLength);
		
		if(sendReqWaitForServer(sendBuf,PROTOCOL_NODESTATUS,iBufLength, 2000)==0 && currentNode!=null
				&& currentNode.pBuf[1]==PROTOCOL_NODESTATUS)
		{
			boolean bValid=true;
			if(pResultBuf.length < currentNode.iBufLength-10)
			{
				bValid=false;
			}
			
			if(bValid)
			{
				AlgorithmClass.copyArray(pResultBuf, 0,currentNode.pBuf, 10, currentNode.iBufLength-10);
			}
			
			currentNode=null;
		}
		else
		{
			System.out.println(">>>>>>>> ProtocolProcessor getNodeStatus()  "+iVid[0]+" timeout no reply");
		}
	}
	
	/**
	 * Fetches data page by page, 15 s per page. The loop starts with one page, and every reply
	 * rewrites the current and total page numbers from offsets 16 and 18. Each page body from
	 * offset 20 is appended to pBuf while the total stays under iBufLength. Returns the bytes
	 * written, -3 when a page gets no reply, and -2 when a page does not fit; a later page that
	 * fits sets it back to the running count.
	 */
	int requestXml(byte[] pBuf,int iBufLength)
	{
		int iResult=-1;
		
		AlgorithmClass.memSet(sendBuf, (byte)0x00, AlgorithmClass.getDefaultBufferSize());

		int iWriteLength=0;
		
		short iTotalPackageID=1;
		
		short iBufferLength=32;
		
		for(short iCurrentPackageID=0;iCurrentPackageID < iTotalPackageID;iCurrentPackageID++)
		{
			int iSendBufLength=0;
			
			AlgorithmClass.setIntValue(sendBuf,6,clientID);//clientID
			iSendBufLength+=4;
			
			AlgorithmClass.setIntValue(sendBuf,10,AlgorithmClass.getDefaultDBID());//db id
			iSendBufLength+=4;
			
			AlgorithmClass.setWordValue(sendBuf,14,iBufferLength);//buf length
			iSendBufLength+=2;
			
			AlgorithmClass.setWordValue(sendBuf,16,(short)0);
			iSendBufLength+=2;
			
			AlgorithmClass.setWordValue(sendBuf,18,iTotalPackageID);//total package id
			iSendBufLength+=2;
			
			AlgorithmClass.setWordValue(sendBuf,20,iCurrentPackageID);//current package id
			iSendBufLength+=2;
			
			iSendBufLength=AlgorithmClass.makePackage(sendBuf, PROTOCOL_REQ_XML, iSendBufLength);
			
			if(sendReqWaitForServer(sendBuf,PROTOCOL_REQ_XML,iSendBufLength,15000)!=0 || currentNode==null
					|| currentNode.pBuf[1]!=PROTOCOL_REQ_XML)
			{
				iResult=-3;
				break;
			}
			
			// The loop's own increment runs after this, so a reply saying page 0 of 3 leads to
			// requests for pages 1 and 2.
			iCurrentPackageID=AlgorithmClass.getWordValue(currentNode.pBuf, 16);
			iTotalPackageID=AlgorithmClass.getWordValue(currentNode.pBuf, 18);
			if((currentNode.iBufLength-20+iWriteLength)<iBufLength)
			{
				AlgorithmClass.copyArray(pBuf, iWriteLength, currentNode.pBuf, 20, currentNode.iBufLength-20);
				iWriteLength+=(currentNode.iBufLength-20);
				iResult=iWriteLength;
			}
			else
			{
				iResult=-2;
			}
			
			currentNode=null;
		}
		
		return iResult;
	}
	
	/**
	 * Like sendReqWaitForServer, but the awaited command is bType instead of pBuf[1], so a wrapped
	 * request can wait for a value diffProtocol computes. Returns -1 when serverConn is null.
	 */
	private int sendReqWaitForServerNew(byte[] pBuf,byte bType,int iLength,int iTimeOut)
	{
		int iResult=-1;
		
		if(serverConn!=null)
		{
			synchronized(centerNotifier)
			{
				currentNode=null;
				serverWaitProtocol=bType;
				if(serverConn.send(pBuf, iLength))
				{
					centerNotifier.wakeup();
					if(centerNotifier.waitForReply(iTimeOut))
					{
						if(currentNode!=null)
							iResult=0;
					}
				}
			}
		}

		return iResult;
	}
	
	/**
	 * Sends a 32-byte 0xc3 packet wrapping an 18-byte 0x75 sub-packet at offset 14, addressed to
	 * the device id getVid returns for nodeID. It waits for 0x4e because diffProtocol also accepts
	 * a reply whose byte 1 minus byte 15 matches: 0xc3 minus 0x75 is 0x4e. Returns byte 28 of the
	 * reply, or -1 when none came.
	 */
	int alertDefenceNew(int nodeID, byte bAlert1,byte bAlert2,byte bAlert3,byte bAlert4)
	{
		final byte waitProt=(byte)0x4e;
		int ret=-1;
		int vid=getVid(nodeID);
		System.out.println(">>>>>>>>alertDefenceNew "+vid+" "+bAlert1+" "+bAlert2+" "+bAlert3+" "+bAlert4);
		
		{
			AlgorithmClass.memSet(sendBuf, (byte)0x00, AlgorithmClass.getDefaultBufferSize());
			sendBuf[0]=(byte)0xff;
			sendBuf[1]=(byte)0xc3;
			AlgorithmClass.setIntValue(sendBuf, 2, 32);
			AlgorithmClass.setIntValue(sendBuf, 6, clientID);
			AlgorithmClass.setIntValue(sendBuf, 10, vid);
			
			sendBuf[14]=(byte)0xff;
			sendBuf[15]=(byte)0x75;
			AlgorithmClass.setIntValue(sendBuf, 16, 18);
			
			AlgorithmClass.setIntValue(sendBuf, 20, vid);
			AlgorithmClass.setIntValue(sendBuf, 24, clientID);
			sendBuf[28]=bAlert1;
			sendBuf[29]=bAlert2;
			sendBuf[30]=bAlert3;
			sendBuf[31]=bAlert4;
			if(sendReqWaitForServerNew(sendBuf, waitProt, 32, 500)==0 && currentNode!=null
					&& currentNode.pBuf[1]==(byte) 0xc3
						&& currentNode.pBuf[15]==(byte) 0x75){
				ret=currentNode.pBuf[28];
				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}
	
	/**
	 * Unlike alertDefenceNew, this uses iVid as given, without getVid. A PROTOCOL_DEFENCE reply
	 * passes its four flag bytes 14 to 17 to KaerController.updateAlertStatus and returns 0; no
	 * reply within 500 ms returns -1.
	 */
	int alertDefence(int iVid,byte bAlert1,byte bAlert2,byte bAlert3,byte bAlert4)
	{
		int iResult=-1;
		AlgorithmClass.memSet(sendBuf, (byte)0x00, AlgorithmClass.getDefaultBufferSize());
		
		int iSendBufLength=0;
		
		AlgorithmClass.setIntValue(sendBuf, 6, iVid);
		iSendBufLength+=4;
		
		AlgorithmClass.setIntValue(sendBuf, 10,clientID);
		iSendBufLength+=4;
		
		sendBuf[14]=bAlert1;
		iSendBufLength++;
		
		sendBuf[15]=bAlert2;
		iSendBufLength++;
		
		sendBuf[16]=bAlert3;
		iSendBufLength++;
		
		sendBuf[17]=bAlert4;
		iSendBufLength++;

		iSendBufLength=AlgorithmClass.makePackage(sendBuf, PROTOCOL_DEFENCE, iSendBufLength);

		if(sendReqWaitForServer(sendBuf,PROTOCOL_DEFENCE,iSendBufLength, 500)==0)
		{
			if(currentNode!=null)
			{
				if(currentNode.pBuf[1]==PROTOCOL_DEFENCE)
				{
					KaerController.getInstance().updateAlertStatus(iVid, new byte[] {currentNode.pBuf[14],currentNode.pBuf[15],currentNode.pBuf[16],currentNode.pBuf[17]});
					iResult=0;
					System.out.println(">>>>>>>> Alert reply : "+currentNode.pBuf[14]+"--"+currentNode.pBuf[15]+"--"+currentNode.pBuf[16]+"--"+currentNode.pBuf[17]);
				}
			}
		}
		return iResult;
	}
	
	/**
	 * Maps the node id through getVid and asks the center where to fetch video. The reply has a
	 * transfer address at offset 15 and a device address at 19, each with its bytes reversed. A
	 * nonzero transfer address wins with port 22615; otherwise the device address gives port 22616
	 * and sets directLink. When both are zero, iResult becomes -1; when no reply came, pResult is
	 * returned as constructed.
	 */
	VideoNode reqTransferParam(int Vid,byte bChildId,byte bType){
		Vid = getVid(Vid);
		System.out.println(">>>>>>>>Vid "+Vid);
		VideoNode pResult = new VideoNode();
		AlgorithmClass.memSet(sendBuf, (byte)0x00, AlgorithmClass.getDefaultBufferSize());
		int iSendBufLength=0;
		
		AlgorithmClass.setIntValue(sendBuf, 6, Vid);
		iSendBufLength+=4;
		
		AlgorithmClass.setIntValue(sendBuf, 10,clientID);
		iSendBufLength+=4;
		
		// The child id is sent with 128 added; for example child 0 becomes 0x80.
		sendBuf[14]=(byte) (bChildId+128);
		iSendBufLength++;
		
		sendBuf[15]=bType;
		iSendBufLength++;
		
		sendBuf[16]=0;
		iSendBufLength++;

		iSendBufLength=AlgorithmClass.makePackage(sendBuf, PROTOCOL_REQ_VIDEO, iSendBufLength);
		
		{//send
			byte [] data=new byte[iSendBufLength];
			System.arraycopy(sendBuf, 0, data, 0, data.length);
			System.out.println("sendData="+Base16Utils.encode(data));
		}
		
		if(sendReqWaitForServer(sendBuf,PROTOCOL_REQ_VIDEO,iSendBufLength, 2000)==0)
		{
			if(currentNode!=null)
			{
				if(currentNode.pBuf[1]==PROTOCOL_REQ_VIDEO)
				{
					{//receive
						byte [] datBuf=currentNode.pBuf;
						// The reply's own length field at offset 2 decides how much is copied for
						// the log.
						int length=AlgorithmClass.getIntValue(datBuf, 2);
						byte[] result=new byte[length];
						System.arraycopy(datBuf, 0, result, 0, result.length);
						System.out.println("receiveData="+Base16Utils.encode(result));
					}
					
					int transIP=AlgorithmClass.reverseIntValue(AlgorithmClass.getIntValue(currentNode.pBuf,15));
					int devIP=AlgorithmClass.reverseIntValue(AlgorithmClass.getIntValue(currentNode.pBuf,19));
					
					if(transIP != 0)
					{
						pResult.iIp = transIP;
						pResult.iPort = 22615;
						pResult.iResult = 0;
						directLink=false;
					}else 
						if(devIP != 0){
							System.out.println(">>>>>>>>reqTransferParam() : direct link device");
							pResult.iIp = devIP;
							pResult.iPort = 22616;
							pResult.iResult = 0;
							directLink=true;
						}else{
							pResult.iResult = -1;
						}
					
					currentNode=null;
				}
			}
		}
		
		return pResult;
		
	}
	
	/**
	 * Changes what an open transfer stream carries without reconnecting, and needs
	 * isTransferConnected. No reply is awaited. The direct form puts the device id at 6 and
	 * clientID at 10 with the child id plus 1. The other form swaps those two fields and adds byte
	 * 0x03 and the user name, for a 21-byte body. When bVideo is 0x00 the IDR wait is re-armed, so
	 * waitFrameOk drops frames until the next IDR.
	 */
	int requestAudio(int iVid,byte bChildId,byte bVideo,byte bAudio,byte bTalk)
	{
		final int iRealVid=getVid(iVid);
		
		int iResult=-1;
		
		if(transferConn!=null)
		{
			if(isTransferConnected==true )
			{
				AlgorithmClass.memSet(sendBuf, (byte)0x00, AlgorithmClass.getDefaultBufferSize());
				
				if(directLink)
				{
					sendBuf[0]=(byte)0xff;
					sendBuf[1]=0x0c;
					
					AlgorithmClass.setIntValue(sendBuf, 2, 23);
					
					AlgorithmClass.setIntValue(sendBuf, 6, iRealVid);
					
					AlgorithmClass.setIntValue(sendBuf, 10, clientID);
					
					sendBuf[14]=(byte)(bChildId+1);
					
					sendBuf[15]=bVideo;
					sendBuf[16]=bAudio;
					sendBuf[17]=bTalk;
					
					// Updated before sending, so the Heartbeat idle check and the sorter timeout
					// count from this request.
					lastRecvTimestamp=System.currentTimeMillis();
					
					transferConn.send(sendBuf, 23);
					
					if(bVideo==0x00)
					{
						setWaitIDRFrame(true);
					}
					iResult=0;
				}
				else
				{
					int iSendBufLength=0;
					
					AlgorithmClass.setIntValue(sendBuf, 6,clientID);
					iSendBufLength+=4;
					
					AlgorithmClass.setIntValue(sendBuf, 10,iRealVid);
					iSendBufLength+=4;
					
					sendBuf[14]=bChildId;
					iSendBufLength++;
					
					sendBuf[15]=bVideo;
					iSendBufLength++;
					
					sendBuf[16]=bAudio;
					iSendBufLength++;
					
					sendBuf[17]=bTalk;
					iSendBufLength++;
					
					sendBuf[18]=(byte)0x03;
					iSendBufLength++;
					
					AlgorithmClass.copyString(sendBuf, 19, usrName, 8);
					iSendBufLength+=8;

					iSendBufLength=AlgorithmClass.makePackage(sendBuf, PROTOCOL_REQ_TRANSFER, iSendBufLength);
					
					transferConn.send(sendBuf, iSendBufLength);
					
					lastRecvTimestamp=System.currentTimeMillis();
					if(bVideo==0x00)
					{
						setWaitIDRFrame(true);
					}
					iResult=0;
				}
			}
		}
		
		return iResult;
	}
	
	/**
	 * Connects the transfer socket to the address from reqTransferParam. In direct mode it waits
	 * up to 2 s for a 0x0c reply with 0x0d at byte 15 and returns 0 only then. Otherwise it sends
	 * a key request and the transfer request without waiting, and returns 0. Returns -1 only when
	 * the connect fails.
	 */
	int requestVideo(int iIp,int iPort,int iVid,byte bChildId,byte bVideo,byte bAudio,byte bTalk)
	{
		final int iRealVid=getVid(iVid);
		videoOn=true;
		
		int iResult=-1;
		
		isTransferConnected=false;
		if(transferConn!=null)
		{
			if(transferConn.connect(AlgorithmClass.intToIp(iIp), iPort)!=-1)
			{
				System.out.println(">>>>>>>>requestVideo() connect transfer ok");
				AlgorithmClass.memSet(sendBuf, (byte)0x00, AlgorithmClass.getDefaultBufferSize());

				if(directLink)
				{
					lastRecvTimestamp=System.currentTimeMillis();
					sendBuf[0]=(byte)0xff;
					sendBuf[1]=0x0c;
					
					AlgorithmClass.setIntValue(sendBuf, 2, 23);
					
					AlgorithmClass.setIntValue(sendBuf, 6, iRealVid);
					
					AlgorithmClass.setIntValue(sendBuf, 10, clientID);
					
					sendBuf[14]=(byte)(bChildId+1);
					
					sendBuf[15]=bVideo;
					sendBuf[16]=bAudio;
					sendBuf[17]=bTalk;
					
					if(sendReqWaitForTransfer(sendBuf, (byte)0x0c, 23,2000)==0)
					{
						if(currentNode!=null)
						{
							if(currentNode.pBuf[1]==(byte)0x0c && currentNode.pBuf[15]==(byte)0x0d)
							{
								System.out.printf(">>>>>>>>requestVideo directLink reply : %X\n",currentNode.pBuf[15]);
								setWaitIDRFrame(true);
								iResult=0;
							}
						}
					}
				}
				else
				{
					// It sends from sendBuf before the body below is written there, so the two
					// packets do not mix.
					requestTransferKey();
					int iSendBufLength=0;
					
					AlgorithmClass.setIntValue(sendBuf, 6,clientID);
					iSendBufLength+=4;
					
					AlgorithmClass.setIntValue(sendBuf, 10,iRealVid);
					iSendBufLength+=4;
					
					sendBuf[14]=bChildId;
					iSendBufLength++;
					
					sendBuf[15]=bVideo;
					iSendBufLength++;
					
					sendBuf[16]=bAudio;
					iSendBufLength++;
					
					sendBuf[17]=bTalk;
					iSendBufLength++;
					
					sendBuf[18]=(byte)0x03;
					iSendBufLength++;
					
					AlgorithmClass.copyString(sendBuf, 19, usrName,8);
					iSendBufLength+=8;

					iSendBufLength=AlgorithmClass.makePackage(sendBuf, PROTOCOL_REQ_TRANSFER, iSendBufLength);
					transferConn.send(sendBuf, iSendBufLength);
					
					setWaitIDRFrame(true);
					lastRecvTimestamp=System.currentTimeMillis();
					iResult=0;
				}
				// Set once the socket is connected, whatever the direct reply was, so requestAudio
				// and Heartbeat treat the stream as open.
				isTransferConnected=true;
				currentPlayNode.IP=iIp;
				currentPlayNode.bChildId=bChildId;
				// the node id, as requestVideo takes it again on a reconnect
				currentPlayNode.iVid=iVid;
				currentPlayNode.port=iPort;
				currentPlayNode.bAudio=bAudio;
				currentPlayNode.bTalk=bTalk;
			}
			else
			{
				System.out.println(">>>>>>>>requestVideo() connect transfer failed");
			}
		}
		
		return iResult;
	}
	
	/**
	 * Sends a 42-byte request from its own thread and buffer and returns 0 at once. The reply
	 * arrives later through diffProtocol and KaerController.onUserListAck.
	 */
	public int getUserList()
	{
		new Thread(new Runnable(){

			public void run()
			{
				byte[] pData=new byte[2048];
				int iSendBufLength = 0x2a;

				pData[0]=(byte)0xff;
				pData[1]=GET_USER_LIST;
				AlgorithmClass.setIntValue(pData, 2, iSendBufLength);
				
				AlgorithmClass.setIntValue(pData,6,clientID);
				
				serverConn.send(pData,iSendBufLength);
			}
		}).start();
		return 0;
	}
	
	/**
	 * Sends a 217-byte SET_MEDIA_RECORD packet from a new thread: device id at 42, child id at 46,
	 * zero at 47, iOpen at 48, and bytes 49 to 216 (168 bytes) set to 1. The reply reaches
	 * KaerController.onCmdAck, and the method always returns 0.
	 */
	public int OneKeyOpenMediaReocrd(int iVid, byte bChildId, int iOpen)
    {
    	new Thread(new Runnable(){

			public void run()
			{
				byte[] pData=new byte[2048];
				int iSendBufLength = 217;

				pData[0]=(byte)0xff;
				pData[1]=SET_MEDIA_RECORD;

				AlgorithmClass.setIntValue(pData, 2, iSendBufLength);
				
				AlgorithmClass.setIntValue(pData,6,clientID);
				AlgorithmClass.setIntValue(pData, 42, iVid);
				pData[46] = bChildId;
				pData[47] = (byte)0;
				pData[48] = (byte)iOpen;
				for(int i = 49 ; i <= 216 ;i++)
				{
					pData[i] = 1;
				}
				serverConn.send(pData,iSendBufLength);
			}
		}).start();
    	return 0;
    }
    
    /**
     * Sends a 47-byte GET_MEDIA_RECORD query with the device id at 42 and the child id at 46. Its
     * reply also reaches KaerController.onCmdAck.
     */
    public int IsMediaReocrd(int iVid, byte bChildId)
    {
    	new Thread(new Runnable(){

			public void run()
			{
				byte[] pData=new byte[2048];
				int iSendBufLength = 47;
				
				pData[0]=(byte)0xff;
				pData[1]=GET_MEDIA_RECORD;

				AlgorithmClass.setIntValue(pData, 2, iSendBufLength);
				
				AlgorithmClass.setIntValue(pData,6,clientID);
				AlgorithmClass.setIntValue(pData, 42, iVid);
				pData[46] = bChildId;
				serverConn.send(pData,iSendBufLength);
			}
		}).start();
    	System.out.println(">>>>>>>>sned IsMediaReocrd,iVid="+iVid+",lid="+bChildId);
    	return 0;
    }
    
    /**
     * Sends a 28-byte 0x23 packet wrapping a 14-byte 0xd3 sub-packet, with getVid running on the
     * new thread. The reply is not awaited; it falls through diffProtocol to doTerminateProtocol,
     * which fills the settings cache later used by HD zoom commands.
     */
    boolean requestHDVideoParam(int iVid)
	{
    	new Thread(new Runnable(){

			public void run()
			{
				final int iVid2=getVid(iVid);
				int iSendBufLength = 28;
				byte[] bSendBuf = new byte[iSendBufLength];

				bSendBuf[0]=(byte)0xff;
				bSendBuf[1]=0x23;
				
				AlgorithmClass.setIntValue(bSendBuf, 2, iSendBufLength);
				
				AlgorithmClass.setIntValue(bSendBuf,6,clientID);
				
				AlgorithmClass.setIntValue(bSendBuf, 10, iVid2);//device id
				
				int iSubLen = 14;
				bSendBuf[14]=(byte)0xff;
				bSendBuf[15]=(byte)0xd3;
				AlgorithmClass.setIntValue(bSendBuf, 16, iSubLen);
				
				AlgorithmClass.setIntValue(bSendBuf, 20, iVid2);//device id
				AlgorithmClass.setIntValue(bSendBuf, 24, clientID);

				serverConn.send(bSendBuf, iSendBufLength);
			}
		}).start();
    	return true;
	}
    
	/**
	 * Cuts talk audio into 160-byte frames, each sent in a 183-byte packet with a 23-byte header,
	 * and keeps any remainder under 160 bytes for the next call. For example, 400 bytes with
	 * nothing kept sends two packets and keeps 80. The next 400 bytes first send 80 kept plus 80
	 * new, then two more packets, and keep nothing. Returns true only when the loop sent at least
	 * one frame.
	 */
	boolean doTalk(int iVid,byte bChildId,byte[] pBuf,int iLength)
	{
		final int iRealVid=getVid(iVid);
		// The child id is sent one higher, as in the direct-link video request.
		bChildId= (byte) (bChildId+1);
		
		if(talkLeftData==null)
		{
			talkLeftData=new byte[200];
			talkLeftDataLen=0;
		}
		
		int pos=0;//position in pBuf
		
		boolean bResult=false;
		
		final int iSendBufLength=183;
		byte[] bSendDataBuf=new byte[iSendBufLength];
		
		short nLen = 160;
		bSendDataBuf[0]=(byte)0xff;
		bSendDataBuf[1]=PROTOCOL_TALKDATA;
		AlgorithmClass.setIntValue(bSendDataBuf, 2, iSendBufLength);
		AlgorithmClass.setIntValue(bSendDataBuf,6,iRealVid);					//VID
		// The next three lines overwrite bytes 11 to 13 of this 4-byte write, so only what it put
		// at byte 10 remains.
		AlgorithmClass.setIntValue(bSendDataBuf,10,bChildId);		//bChildId
		bSendDataBuf[11]=0;
		bSendDataBuf[12]=0;
		bSendDataBuf[13]=(byte)0xf3;
		bSendDataBuf[14]=(byte)0x7f;
		bSendDataBuf[15]=(byte)0x80;
		bSendDataBuf[16]=0x06;
		bSendDataBuf[17]=0x00;
		bSendDataBuf[18]=0x01;
		bSendDataBuf[19]=0x50;
		bSendDataBuf[20]=0x50;
		AlgorithmClass.setWordValue(bSendDataBuf, 21, nLen);
		
		// The first packet needs 160 minus talkLeftDataLen bytes from pBuf. If iLength is smaller,
		// it goes negative below and nothing is kept.
		if(talkLeftDataLen>0)
		{
			AlgorithmClass.copyArray(bSendDataBuf, 23, talkLeftData, 0, talkLeftDataLen);
			AlgorithmClass.copyArray(bSendDataBuf, talkLeftDataLen+23, pBuf, 0, nLen-talkLeftDataLen);
			
			pos=nLen-talkLeftDataLen;
			if(transferConn.send(bSendDataBuf, iSendBufLength))
			{
				iLength-=pos;
			}
			else
			{
				System.out.println(">>>>>>>>doTalk() send() failed , return");
				return false;
			}
		}
		
		talkLeftDataLen=0;
		
		while(iLength>0)
		{
			// A tail shorter than one frame is kept in talkLeftData, which has room for 200 bytes,
			// rather than sent as a short packet.
			if(iLength<nLen)
			{
				if(iLength>0)
				{
					AlgorithmClass.copyArray(talkLeftData, 0, pBuf, pos, iLength);
					talkLeftDataLen=iLength;
				}
				break;
			}
			
			AlgorithmClass.copyArray(bSendDataBuf, 23, pBuf, pos, nLen);
			pos+=nLen;
			
			if(transferConn.send(bSendDataBuf, iSendBufLength) == false)
			{
				System.out.println(">>>>>>>>doTalk() send() failed break");
				break;
			}
			
			iLength-=nLen;
			
			bResult=true;
		}

		return bResult;
	}
	
	/**
	 * Records the request in ytControlNode and sends it once on the caller's thread; always
	 * returns true.
	 */
	boolean PTZControl(int iVid,byte bChildId,byte bCommond,byte bSpeed)
	{
		final int iRealVid=getVid(iVid);
		boolean bResult=true;
		
		ytControlNode.iVid=iRealVid;
		ytControlNode.bChildId=bChildId;
		ytControlNode.bCommond=bCommond;
		ytControlNode.bSpeed=bSpeed;
		
		myYTControl(ytControlNode.iVid, ytControlNode.bChildId, bCommond, ytControlNode.bSpeed);
		
		return bResult;
	}
	
	/**
	 * Starts a worker that sends the command and, when iStop is 1 or more, a stop afterwards.
	 * Starting a new worker interrupts the previous one, which ends its 200 ms sleep early and
	 * sends its stop at once. The worker swap is done under stepPTZLock.
	 */
	void stepPTZControl(int iVid,byte bChildId,byte bCommond,byte bSpeed,int iStop)
	{
		final int iRealVid=getVid(iVid);
		ytControlNode.iVid=iRealVid;
		ytControlNode.bChildId=bChildId;
		ytControlNode.bCommond=bCommond;
		ytControlNode.bSpeed=bSpeed;
		ytControlNode.iStop=iStop;
		synchronized (stepPTZLock) {
			if(ytControlThread!=null){
				ytControlThread.interrupt();
				ytControlThread=null;
			}
			ytControlThread=new PTZControlWorker();
			ytControlThread.start();
		}
	}

	/**
	 * HD zoom commands (zoom in, zoom out and 0x90) go as a 49-byte 0x23 packet with sub-command
	 * 0xd4 carrying the whole settings block. The adjust fields are forced to 3 and the zoom field
	 * to 2, 1 or 0; the other fields keep whatever the last 0xd3 reply left, zero if none came.
	 * Every other command goes as a PROTOCOL_PTZ packet with the speed written twice. Always
	 * returns 0.
	 */
	private byte myYTControl(int iVid,byte bChildId,byte bCommond,byte bSpeed)
	{
		if(bCommond==KaerController.PTZ_CMD_HD_ZOOMIN ||bCommond==KaerController.PTZ_CMD_HD_ZOOMOUT ||bCommond==(byte)0x90 ){
			byte bResult=0;
			szRedGain = 3;
			szBlueGain = 3;
			szFocusAdjust = 3;
			szZoomAdjust = 3;
			szShutterSpeed = 3;
			szAperture = 3;
			szExposureGain = 3;
			szExposureAdjust = 3;
			szSharpnessAdjust = 3;
			
			if(bCommond==KaerController.PTZ_CMD_HD_ZOOMIN){
				szZoomAdjust = (byte)2;
			}else if(bCommond==KaerController.PTZ_CMD_HD_ZOOMOUT){
				szZoomAdjust = (byte)1;
			}else{//bCommond==0x90
				szZoomAdjust = (byte)0;
			}
			
			// 14 sub-header bytes plus the 21 settings bytes at 28 to 48; with the 14-byte outer
			// part, the packet is 49 bytes.
			final int iSubLen = 14+21;
			byte[] bSendBuf = new byte[100];
			bSendBuf[0]=(byte)0xff;
			bSendBuf[1]=0x23;
			final int iSendBufLength=iSubLen+14;
			
			AlgorithmClass.setIntValue(bSendBuf, 2, iSendBufLength);
			
			AlgorithmClass.setIntValue(bSendBuf, 6, clientID);
			AlgorithmClass.setIntValue(bSendBuf, 10, iVid);
			
			bSendBuf[14]=(byte)0xff;
			bSendBuf[15]=(byte)0xd4;
			
			AlgorithmClass.setIntValue(bSendBuf, 16, iSubLen);
			
			AlgorithmClass.setIntValue(bSendBuf, 20, iVid);
			AlgorithmClass.setIntValue(bSendBuf, 24, clientID);
			
			bSendBuf[28] = szResolution;
			bSendBuf[29] = szWhiteBalance;
			bSendBuf[30] = szRedGain;
			bSendBuf[31] = szBlueGain;
			bSendBuf[32] = szFocusing;
			bSendBuf[33] = szFocusAdjust;
			bSendBuf[34] = szZoomAdjust;
			bSendBuf[35] = szExposureMode;
			bSendBuf[36] = szShutterSpeed;
			bSendBuf[37] = szAperture;
			bSendBuf[38] = szExposureGain;
			bSendBuf[39] = szExposureCompensation;
			bSendBuf[40] = szExposureAdjust;
			bSendBuf[41] = szFlipHorizontal;
			bSendBuf[42] = szFlipVertical;
			bSendBuf[43] = szAutoSwitch;
			bSendBuf[44] = szDayandNightMode;
			bSendBuf[45] = szSharpnessAdjust;
			bSendBuf[46] = szTemp1;
			bSendBuf[47] = szTemp2;
			bSendBuf[48] = szZoomSpeed;
			
			serverConn.send(bSendBuf, iSendBufLength);
			return bResult;
		}else{
			byte bResult=0;
			AlgorithmClass.memSet(sendBuf, (byte)0x00, AlgorithmClass.getDefaultBufferSize());
			
			int iSendBufLength=0;
			
			AlgorithmClass.setIntValue(sendBuf, 6,iVid);
			iSendBufLength+=4;
			
			AlgorithmClass.setIntValue(sendBuf, 10, clientID);
			iSendBufLength+=4;
			
			sendBuf[14]=bChildId;
			iSendBufLength++;
			
			sendBuf[15]=bCommond;
			iSendBufLength++;
			
			sendBuf[16]=bSpeed;
			iSendBufLength++;
			
			sendBuf[17]=bSpeed;
			iSendBufLength++;

			iSendBufLength=AlgorithmClass.makePackage(sendBuf, PROTOCOL_PTZ, iSendBufLength);
			
			serverConn.send(sendBuf, iSendBufLength);
			return bResult;
		}
	}
	
	void stopPTZCmd()
	{
	}
	
	/**
	 * Resets the frame type and size, closes the socket and clears the play node so that Heartbeat
	 * stops reconnecting. It also empties the NALU sorter and drops both sorters, so the next
	 * packets build fresh ones. Returns whether transferConn exists.
	 */
	boolean disconnectTransfer()
	{
		boolean bResult=transferConn!=null;
		
		frameCodeType=(byte)0x80;
		
		videoWidth=0;
		videoHeight=0;
		
		if(bResult)
		{
			transferConn.disconnect();
			
			currentPlayNode.IP=0;
			currentPlayNode.port=0;
			
			setWaitIDRFrame(true);
		}
		
		clrNaluSorter();
		
		m_VideoSort = null;
		m_AudioSort = null;
		
		return bResult;
	}
	
	/**
	 * Returns 0x80 until a video frame has been seen since the last disconnect.
	 */
	byte getFrameType()
	{
		return frameCodeType;
	}
	
	private void setWaitIDRFrame(boolean bFlag)
	{
		waitIDRFlag=bFlag;
	}
	
	/**
	 * While the IDR wait is set, a frame passes only when the low nibble of byte offset+4 is 7 and
	 * that of byte offset+5 is 2 or 4. Such a frame clears the wait, and it and every later frame
	 * pass. A frame shorter than 6 bytes passes without being checked.
	 */
	private boolean waitFrameOk(byte[] pBuf,int iOffset,int iLength)
	{	
		boolean bResult=false;
		
		if(waitIDRFlag && iLength>=6){
			if ((pBuf[iOffset + 4] & 0x0f) == 0x07
				&& ((pBuf[iOffset + 5] & 0x0f) == 0x02
					|| (pBuf[iOffset + 5] & 0x0f) == 0x04)) {
				waitIDRFlag=false;
			}
			
			if(waitIDRFlag == false) {
				bResult=true;
			}
		} else {
			bResult=true;
		}

		return bResult;
	}
	
	/**
	 * Sends a 42-byte 0xC5 request with 1 at offset 10 from a new thread and returns true at once.
	 * The node records come back as 0xc5 packets handled by parseNode.
	 */
	boolean requestNodes()
	{
		Thread tStart = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// a buffer of its own, as the caller's thread may fill the shared one meanwhile
				byte[] sendBuf=new byte[42];
				if(serverConn != null){
					AlgorithmClass.memSet(sendBuf, (byte)0, 42);
					sendBuf[0] = (byte)0xff;
					sendBuf[1] = (byte)0xC5;
					
					AlgorithmClass.setIntValue(sendBuf, 2, 42);
					
					AlgorithmClass.setIntValue(sendBuf, 6, clientID);
					
					AlgorithmClass.setIntValue(sendBuf, 10, 1);
					
					serverConn.send(sendBuf,42);
				}
			}
		});
		tStart.start();
		
		return true;
	}
	
	/**
	 * Sends a 19-byte 0xf0 request with sub-type 0x0b at offset 14 and alertSeq at 15. Replies
	 * carry the same two bytes and go to parseTotalAlarm. Returns whether the send succeeded.
	 */
	boolean reqAlarmTotalState() {
		boolean result;
		if (serverConn != null) {
			AlgorithmClass.memSet(sendBuf, (byte) 0, AlgorithmClass
					.getDefaultBufferSize());
			sendBuf[0] = (byte) 0xff;
			sendBuf[1] = (byte) 0xf0;
			AlgorithmClass.setIntValue(sendBuf, 2, 19);
			AlgorithmClass.setIntValue(sendBuf, 6, clientID);
			AlgorithmClass.setIntValue(sendBuf, 10, 0);
			sendBuf[14] = 0x0b;
			AlgorithmClass.setIntValue(sendBuf, 15, alertSeq);
			result = serverConn.send(sendBuf, 19);
		} else {
			result=false;
		}
		System.out.println(">>>>>>>>reqAlarmTotal "+result);
		return result;
	}
	
	/**
	 * Same request with sub-type 0x0c, whose replies go to parseUpdateAlarm.
	 */
	boolean reqAlarmUpdateState() {
		boolean result;
		if (serverConn != null) {
			AlgorithmClass.memSet(sendBuf, (byte) 0, AlgorithmClass
					.getDefaultBufferSize());
			sendBuf[0] = (byte) 0xff;
			sendBuf[1] = (byte) 0xf0;
			AlgorithmClass.setIntValue(sendBuf, 2, 19);
			AlgorithmClass.setIntValue(sendBuf, 6, clientID);
			AlgorithmClass.setIntValue(sendBuf, 10, 0);
			sendBuf[14] = 0x0c;
			AlgorithmClass.setIntValue(sendBuf, 15, alertSeq);
			result = serverConn.send(sendBuf, 19);
		} else {
			result=false;
		}
		System.out.println(">>>>>>>>reqAlarmUpdate "+result);
		return result;
	}
	
	/**
	 * Alarm list pages contain 12-byte records from offset 19: device id at +0 and alarm bits at
	 * +8, whose low four bits become a1 to a4. A packet of length 55 holds (55-19)/12 = 3 records,
	 * at 19, 31 and 43; bits 0b1010 give a1=0, a2=1, a3=0, a4=1. Trailing bytes too few for a
	 * record are ignored.
	 */
	private void parseTotalAlarm(Packet pack) {
		byte[] datBuf = pack.pBuf;
		byte endFlag = datBuf[10];
		// Read before the end check, so the sequence from the closing packet is kept too.
		alertSeq=AlgorithmClass.getIntValue(datBuf, 15);
		// Byte 10 equal to 0xff marks the last page, and only that packet wakes the xmlHandleLock
		// waiters.
		if(endFlag==-1) {
			synchronized (KaerController.getInstance().xmlHandleLock) {
				KaerController.getInstance().xmlHandleLock.notifyAll();
			}
			System.out.println(">>>>>>>>parseTotalAlarm() endFlag");
		}else {
			int packLength = AlgorithmClass.getIntValue(datBuf, 2);
			int structCount = (packLength-19)/12;
			for(int i=0;i<structCount;i++) {
				int offset=i*12+19;
				int vid=AlgorithmClass.getIntValue(datBuf, offset);
				int alarmInt=AlgorithmClass.getIntValue(datBuf, offset+8);
				int a1=alarmInt&0x1;
				int a2=alarmInt>>1&0x1;
				int a3=alarmInt>>2&0x1;
				int a4=alarmInt>>3&0x1;
				alertMap.put(vid, new AlertState(a1,a2,a3,a4));
			}
		}
	}
	
	/**
	 * Same record layout as parseTotalAlarm, but there is no end flag: every update packet wakes
	 * the xmlHandleLock waiters.
	 */
	private void parseUpdateAlarm(Packet pack) {
		byte[] datBuf=pack.pBuf;
		alertSeq=AlgorithmClass.getIntValue(datBuf, 15);
		int packLength=AlgorithmClass.getIntValue(datBuf, 2);
		int structCount=(packLength-19)/12;
		
		for(int i=0;i<structCount;i++) {
			int offset=i*12+19;
			int vid=AlgorithmClass.getIntValue(datBuf, offset);
			int alarmInt=AlgorithmClass.getIntValue(datBuf, offset+8);
			int a1=alarmInt&0x1;
			int a2=alarmInt>>1&0x1;
			int a3=alarmInt>>2&0x1;
			int a4=alarmInt>>3&0x1;
			alertMap.put(vid, new AlertState(a1,a2,a3,a4));
			System.out.println(">>>>>>>>parseUpdateAlarm() "+vid+" "+a1+" "+a2+" "+a3+" "+a4);
		}
		
		synchronized (KaerController.getInstance().xmlHandleLock) {
			KaerController.getInstance().xmlHandleLock.notifyAll();
		}
		
		System.out.println(">>>>>>>>parseUpdateAlarm() end "+packLength+" "+structCount);
	}
	
	/**
	 * Each 0xc5 packet has a 42-byte head followed by 60-byte records; a packet of exactly 42
	 * bytes marks the end and wakes the waiters. Each record holds a 32-byte name, type at +32,
	 * status at +33, nodeID at +36, parentID at +40, inforID at +44 and, for type 2 only, a
	 * 12-byte mac at +48. A length of 162 gives two records, at 42 and 102.
	 */
	private void parseNode(Packet pack) throws UnsupportedEncodingException{
		// Once 6000 nodes are stored, every later packet is dropped; only the first such packet
		// wakes the waiters.
		if(nodeTotal==6000) {
			if(nodeNotified==false) {
				nodeNotified=true;
				synchronized (KaerController.getInstance().xmlHandleLock) {
					KaerController.getInstance().xmlHandleLock.notifyAll();
				}
			}
			return;
		}
		
		int packLength = AlgorithmClass.getIntValue(pack.pBuf, 2);
		if (packLength - 42 > 0) {//not enddata
			byte[] dataBuf = pack.pBuf;
			int nodeCount = (packLength - 42) / 60;
			for (int i = 0; i < nodeCount; i++) {
				if(nodeTotal==6000) {
					if(nodeNotified==false) {
						nodeNotified=true;
						synchronized (KaerController.getInstance().xmlHandleLock) {
							KaerController.getInstance().xmlHandleLock.notifyAll();
						}
						break;
					}
					break;
				}
				int offset = i * 60 + 42;
				byte type = dataBuf[offset + 32];
				// Type 12 records are skipped and not counted.
				if(type==12) continue;
				
				byte[] nameBytes = Arrays.copyOfRange(dataBuf, offset,offset + 32);
				int nameEndIdx=32;
				for(int j=0;j<32;j++){
					if(nameBytes[j]==0) {
						nameEndIdx=j;
						break;
					}
				}
				// Only the bytes before the first zero are decoded, so the zero padding does not
				// end up in the name.
				String name = new String(nameBytes,0,nameEndIdx,"gb2312");
				byte status = dataBuf[offset + 33];
				int nodeID = AlgorithmClass.getIntValue(dataBuf,offset + 36);
				// the list is asked for again when the device screen is made anew, and a node already
				// stored is kept once, under the _id that screens hold
				Cursor stored = dbAdapter.query("select _id from node where nodeID=?",
						new String[] { String.valueOf(nodeID) });
				boolean known = stored.getCount() > 0;
				stored.close();
				if(known) continue;
				int parentID = AlgorithmClass.getIntValue(dataBuf,offset + 40);
				// Stored as the inforID column, which getVid later returns for this nodeID.
				int inforID = AlgorithmClass.getIntValue(dataBuf, offset + 44);
				String mac = "";
				if (type == 2) {
					byte[] macBytes = Arrays.copyOfRange(dataBuf, offset + 48,offset + 60);
					mac = new String(macBytes, 0, 12, "gb2312");
				}

				// quote characters are doubled so the values stay inside their SQL literals
				name = name.replace("'", "''");
				mac = mac.replace("'", "''");
				String value = nodeID + "," + "'" + name + "'," + type + ","+ parentID + "," + inforID + ","+ status + "," + "0" + ","+ "0" + "," + "0" + "," + "0" + ","+ "0" + "," + "'" + "v" + "',"+ "0" + ","+ "'" + mac + "'";
				dbAdapter.insert(value);
				nodeTotal++;
			}
		} else {
			Log.e("VV", "parseNode() nodeTotal : " + nodeTotal);
			synchronized (KaerController.getInstance().xmlHandleLock) {
				KaerController.getInstance().xmlHandleLock.notifyAll();
			}
		}
	}
	
	/**
	 * Packets for UserProcessor's connection go there first. On the center link, an awaited reply
	 * wakes its waiter; otherwise known unsolicited commands go to their handlers and the rest go
	 * to doTerminateProtocol. On the transfer link, 0x0c replies wake the transfer waiter, talk
	 * data feeds the audio sorter and 0x39 data feeds the video sorter.
	 */
	private void diffProtocol(Packet pNode)
	{
		if(pNode!=null)
		{
			if(UserProcessor.getConnectId() == pNode.iConnectID)
			{
				UserProcessor.diffProtocol(pNode);
			}
			else if(pNode.iConnectID==serverConn.getConnectID())
			{
				// A packet is the awaited reply when its command byte matches, or when byte 1
				// minus byte 15 matches, as for the wrapped 0xc3/0x75 request whose difference is
				// 0x4e.
				if(pNode.pBuf[1]==serverWaitProtocol)
				{
					currentNode=pNode;
					centerNotifier.wakeup();
				}
				else if((byte)(pNode.pBuf[1]-pNode.pBuf[15])==serverWaitProtocol)
				{
					currentNode=pNode;
					centerNotifier.wakeup();
				}
				else if(pNode.pBuf[1]==SET_MEDIA_RECORD)
				{
					KaerController.getInstance().onCmdAck(pNode);
				}
				else if(pNode.pBuf[1]==GET_MEDIA_RECORD)
				{
					System.out.println(">>>>>>>> IsMediaReocrd,ack");
					KaerController.getInstance().onCmdAck(pNode);
				}
				else if(pNode.pBuf[1]==GET_USER_LIST)
				{
					KaerController.getInstance().onUserListAck(pNode);
				}
				else if(pNode.pBuf[1]==PROTOCOL_NODESTATUS)
				{
					KaerController.getInstance().onDevStateUpdate(pNode);
				}
				else if(pNode.pBuf[1]==(byte)0xc5)
				{
					try {
						parseNode(pNode);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if(pNode.pBuf[1]==(byte)0xc6)
				{
					KaerController.getInstance().onDelNode(pNode);
				}
				else if(pNode.pBuf[1]==(byte)0xf0 && pNode.pBuf[14]==0x0b) {
					parseTotalAlarm(pNode);
				}
				else if(pNode.pBuf[1]==(byte)0xf0 && pNode.pBuf[14]==0x0c) {
					parseUpdateAlarm(pNode);
				}
				else
				{
					doTerminateProtocol(pNode);
				}
			}
			else if(pNode.iConnectID==transferConn.getConnectID())
			{
				// Replies to the transfer request are dropped.
				if(pNode.pBuf[1]==PROTOCOL_REQ_TRANSFER) ;
				else if(pNode.pBuf[1]==(byte)0x0c)
				{
					currentNode=pNode;
					transferNotifier.wakeup();
				}
				else if(pNode.pBuf[1]==PROTOCOL_TALKDATA)
				{//for listen
					// Only frames marked 'P' or 'f' at this position are decoded; other talk
					// packets are ignored even while listening.
					if(listening){
						int iWritePosition=AlgorithmClass.getDefaultProtocolHeadLength()+14;
						byte bFrameType=pNode.pBuf[iWritePosition];
						if(bFrameType==(byte)'P' || bFrameType==(byte)'f')
						{
							if(m_AudioSort == null)
							{
								m_AudioSort = new AudioDataSort(new StreamCallback()
								{
									@Override
									public void PStreamCallback(byte[] pData, int iDataLen, int iType)
									{
										// Each sorted audio packet is passed on from byte 27.
										FrameBufClass.getInstance().addToAudioFrameBuf(pData, 27, iDataLen-27);
									}
								});
							}
							m_AudioSort.InputData(pNode.pBuf,pNode.iBufLength);
						}
					}
				}
				else if(pNode.pBuf[1]==(byte)0x39)
				{//for video
					// Any video packet refreshes lastRecvTimestamp, which the sorter timeout
					// compares against.
					if(videoOn){
						lastRecvTimestamp=System.currentTimeMillis();
						
						if(m_VideoSort == null)
						{
							m_VideoSort = new VideoDataSort(new StreamCallback()
							{
								@Override
								public void PStreamCallback(byte[] pData, int iDataLen, int iType)
								{
									// The sorted data is copied into a fresh Packet, so
									// putVideo2Buf reads its own buffer rather than the sorter's.
									Packet myPack=new Packet();
									myPack.iBufLength=iDataLen;
									AlgorithmClass.copyArray(myPack.pBuf, pData, iDataLen);
									
									putVideo2Buf(myPack);
								}
							});
						}
						
						m_VideoSort.InputData(pNode.pBuf,pNode.iBufLength);
					}
				}
			}
		}
	}
	
	/**
	 * Builds a 12-byte PROTOCOL_HEARTBEAT packet carrying the clientID and two zero bytes in its
	 * own array, so it does not disturb a request that another thread is building in sendBuf. No
	 * reply is awaited.
	 */
	private void heartbeat()
	{
		byte[] bSendHeartBuf=new byte[12];
		int iSendHeartBufLength = 0;
		AlgorithmClass.setIntValue(bSendHeartBuf,6,clientID);
		iSendHeartBufLength+=4;
		
		bSendHeartBuf[10]=0;
		iSendHeartBufLength++;
		
		bSendHeartBuf[11]=0;
		iSendHeartBufLength++;
		
		iSendHeartBufLength=AlgorithmClass.makePackage(bSendHeartBuf, PROTOCOL_HEARTBEAT, iSendHeartBufLength);
		
		serverConn.send(bSendHeartBuf, iSendHeartBufLength);
		
	}

	/**
	 * Maps a node id to the inforID that parseNode stored for it; returns 0 when no such node
	 * exists.
	 */
	int getVid(int id){
		String sql = "select inforID from node where nodeID="+id;
		Cursor cursor = dbAdapter.query(sql);
		cursor.moveToFirst();
		int devID = 0;
		if(cursor.getCount()>0)
			devID = Integer.parseInt(cursor.getString(0));
		cursor.close();
		return devID;
	}

	/**
	 * Counts 100 ms ticks. At tick 20 a stream idle for over 30 s is reconnected by repeating
	 * requestVideo with bVideo 0. At tick 40 a heartbeat is sent and the count restarts, so each
	 * check runs once in roughly every 4 seconds. An interrupt ends the loop.
	 */
	class Heartbeat extends Thread
	{
		public void run()
		{
			int	iSeconds=0;
			
			while(threadRunning)
			{
				try
				{
					sleep(100);
					iSeconds++;
					if(videoOn && iSeconds == 20 )
					{
						if(transferConn.idleDuration()>30*1000L && currentPlayNode.IP!=0 && currentPlayNode.port!=0){
							transferConn.disconnect();
							clrNaluSorter();
							System.out.println(">>>>>>>>transferConn idleDuration > 30000 , disconnect and requestVideo");
							int iError=requestVideo(currentPlayNode.IP,currentPlayNode.port,currentPlayNode.iVid,currentPlayNode.bChildId,(byte)0,currentPlayNode.bAudio,currentPlayNode.bTalk);
							if(iError == -1){
								System.out.println(">>>>>>>> reconnect transfer failed");
							}
						}
					}
					if(iSeconds == 40)
					{
						heartbeat();
						iSeconds=0;
					}
				}
				catch (InterruptedException e)
				{
					System.out.println(">>>>>>>> Heart thread interrupted");
					break;
				}
			}
			System.out.println(">>>>>>>> Heart thread end");
		}
	}
	
	private class VideoCurrentPlayNode
	{
		int IP;
		int iVid=0;
		int port;
		byte bChildId=0;
		byte bAudio=0;
		byte bTalk=0;
	}

	/**
	 * Every reply is handled on this thread, including the wakeups of waiting requests, so a
	 * request that waits for a reply cannot be made from here. When the queue is empty it sleeps
	 * 10 ms before polling again.
	 */
	class ProtocolDiffThread extends Thread
	{
		public void run()
		{
			final int iSleep=10;
			Packet pNode=null;
			
			System.out.println(">>>>>>>>Protocol thread start");
			
			while(threadRunning)
			{
				try
				{
					pNode=PacketQueue.getInstance().getPacketFromQueue();
					if(pNode!=null)
					{
						diffProtocol(pNode);
					}
					else
					{
						sleep(iSleep);
					}
				}
				catch (InterruptedException e)
				{
					System.out.println(">>>>>>>>Protocol thread interrupted");
					break;
				}
			}
			System.out.println(">>>>>>>>Protocol thread end");
		}
	}

	private class PTZControlNode
	{
		int iVid=0;
		byte bChildId=0;
		byte bCommond=0;
		byte bSpeed=0;
		
		int iStop=0;
	}

	/**
	 * The stop is sent in finally, so it goes out whether the 200 ms step ended normally or by
	 * interrupt. iStop is read from the shared node at that time.
	 */
	class PTZControlWorker extends Thread
	{
		long timeout;
		
		public PTZControlWorker(long timeout)
		{
			this.timeout = timeout;
		}
		PTZControlWorker() {}
		
		public void run()
		{
			System.out.println(">>>>>>>>startptz : vid="+ytControlNode.iVid+",lid="+ytControlNode.bChildId+",cmd="+ytControlNode.bCommond);
			myYTControl(ytControlNode.iVid, ytControlNode.bChildId, ytControlNode.bCommond, ytControlNode.bSpeed);
			try
			{
				if(ytControlNode.iStop==1){
					Thread.sleep(200);
				}
			}
			catch (InterruptedException e)
			{
				System.out.println(">>>>>>>> PTZControlWorker interrupted");

			}
			finally
			{
				if(ytControlNode.iStop>=1)
				{
					myYTControl(ytControlNode.iVid, ytControlNode.bChildId, KaerController.PTZ_CMD_STOP, ytControlNode.bSpeed);
					System.out.println(">>>>>>>>stopptz : vid="+ytControlNode.iVid+",lid="+ytControlNode.bChildId);
				}
				ytControlThread=null;
			}
		}
	}
	
	/**
	 * Ordering key for a video packet; only tmStamp decides the order.
	 */
	private class NaluKey
	{
		int seq;
		long tmStamp;
		boolean idr;
		
		NaluKey(int seq,long tmStamp,boolean idr){
			this.seq=seq;
			this.tmStamp=tmStamp;
			this.idr=idr;
		}
	}
	
	/**
	 * Keys compare by timestamp alone, so a second key with the same timestamp counts as equal and
	 * its packet replaces the earlier one.
	 */
	final TreeMap<NaluKey,Packet> NaluSorter=new TreeMap<NaluKey, Packet>(new Comparator<NaluKey>() {
		@Override
		public int compare(NaluKey lhs, NaluKey rhs) {
			return lhs.tmStamp>rhs.tmStamp?1:(lhs.tmStamp<rhs.tmStamp?-1:0);
		}
	});
	
	void clrNaluSorter(){
		synchronized (NaluSorter) {
			NaluSorter.clear();
		}
	}
	
	/**
	 * True when byte 20 masked with 0x5f is below 0x1e and the low nibble of byte 27 is 7.
	 */
	private boolean isIDR(byte[] pBuf){
		boolean test=(pBuf[20]&(byte)0x5f)<(byte)0x1e;
		if(test){
			if((pBuf[27]&0xf)==(byte)0x07){
				if((pBuf[28]&0xf)!=(byte)0x2){
					byte nalType=pBuf[28];
				}
			}else{
				test=false;
			}
		}
		return test;
	}
	
	/**
	 * Only packets whose type byte 20, masked with 0x5f, is below 0x1e are used; others are
	 * ignored and true is returned. The length word must equal the bytes after it, or the frame is
	 * dropped, also returning true. On an IDR frame the SPS gives the size, and a change clears
	 * the frame buffer, re-arms the IDR wait and calls onVideoSizeChanged on its own thread.
	 * Returns false only when FrameBufClass refuses the frame, which stops takeVideoFromSorter.
	 */
	private boolean putVideo2Buf(Packet pNode)
	{
		boolean state=true;
		byte[] tmp = pNode.pBuf;
		byte bFrametype = tmp[20];
		if ((bFrametype & 0x5f) < 0x1e)
		{
			frameCodeType = (byte) (bFrametype & 0x5f);

			int iWritePosition=(AlgorithmClass.getDefaultProtocolHeadLength()+4+1+2+2+5)+1;
			int iFrameLength=AlgorithmClass.getWordValue(tmp, iWritePosition);
			
			iWritePosition+=2;
			
			if(iFrameLength!=(pNode.iBufLength-iWritePosition))
			{
				System.out.println(">>>>>>>> Frame Length Error");
				return state;
			}
			
			if (isIDR_1(tmp))
			{
				byte[] newPack = null;

				// The SPS starts at byte 26 or 27, whichever has a low nibble of 7.
				if ((tmp[26] & 0x0f) == 0x07)
				{
					newPack = Arrays.copyOfRange(tmp, 26, iFrameLength
							+ 26 - 3);
				}
				else if ((tmp[27] & 0x0f) == 0x07)
				{
					newPack = Arrays.copyOfRange(tmp, 27, iFrameLength
							+ 27 - 4);
				}
				else
				{
					System.out.println(">>>>>>>>tmp[26] or tmp[27] not 0X67");
				}

				int[] result = h264_decode_seq_parameter_set(newPack,newPack.length);
				
				if(videoWidth!=0)
				{
					if(result!=null)
					{
						if(isWidthValid(result[0]))
						{
							if(result[0]!=videoWidth || result[1]!=videoHeight)
							{
								System.out.println(">>>>>>>>clearVideoFrameBuf isWidthValid width="+result[0]+",heigth="+result[1]);
								FrameBufClass.getInstance().clearVideoFrameBuf();
								setWaitIDRFrame(true);
								
								Thread tDisplay = new Thread()
								{
									public void run()
									{
										KaerController.getInstance().onVideoSizeChanged();
									}
								};
								tDisplay.start();
								
								try
								{
									Thread.sleep(50);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								System.out.println(">>>>>>>>videoSize changed: "+videoWidth+"X"+videoHeight+" -> "+result[0]+"X"+result[1]);
							}
						}
						else
						{
							System.out.println(">>>>>>>>invalid width : "+result[0]);
						}
					}
					else
					{
						System.out.println(">>>>>>>>h264_decode_seq_parameter_set==null");
					}
				}

				// Only a width on the isWidthValid list is stored, so a bad parse does not replace
				// a good size.
				if(result!=null && isWidthValid(result[0]))
				{
					videoWidth=result[0];
					videoHeight=result[1];
				}
			}

			// With the 0x80 bit set, 4 more bytes come before the frame data and are skipped.
			if ((bFrametype & 0x80) != 0)
			{
				iWritePosition += 4;
			}
			
			if(waitFrameOk(tmp, iWritePosition, pNode.iBufLength-iWritePosition))
			{
				state=FrameBufClass.getInstance().addToVideoFrameBuf(tmp, iWritePosition,pNode.iBufLength-iWritePosition);
				if(!state)
					setWaitIDRFrame(true);
			}
		}
		return state;
	}
	
	/**
	 * Drains the sorter in timestamp order while the next key's seq is exactly one higher, or
	 * lower by 30000 or more (for example 40000 followed by 3 gives -39997). The last key always
	 * stays, as it has no successor to check. On a gap it waits for the missing packet, unless
	 * more than 1200 ms passed between the last receive and the last drain; then the sorter and
	 * frame buffer are both cleared.
	 */
	void takeVideoFromSorter(){
		synchronized (NaluSorter) {
			if(NaluSorter.size()>0){
				while(NaluSorter.size()>0){
					NaluKey first=NaluSorter.firstKey();
					boolean idr=first.idr;
					NaluKey next=NaluSorter.higherKey(first);
					if(next==null) {
						break;
					}
					// consecutive sequence numbers, or the counter wrapped around
					if(next.seq-first.seq==1 || next.seq-first.seq<=-30000){
						boolean putState=putVideo2Buf(NaluSorter.remove(first));
						if(next.seq-first.seq<=-30000) System.out.println(">>>>>>>>nalu seq rewind");
						if(first.seq==maxSeqKey.seq){
							maxSeqKey=NaluSorter.lastKey();
							System.out.println(">>>>>>>>nalu maxSeq change "+first.seq+"->"+maxSeqKey.seq);
						}
						if(!putState) {
							break;
						}
					}else{
						if(lastRecvTimestamp-lastSentTimestamp>1200){
							NaluSorter.clear();
							FrameBufClass.getInstance().clearVideoFrameBuf();
							System.out.println(">>>>>>>>timeout no continue seq");
						}
						break;
					}
				}
				lastSentTimestamp=System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Same test as waitFrameOk, at fixed bytes 27 and 28: low nibble 7, then low nibble 2 or 4.
	 */
	private boolean isIDR_1(byte[] pBuf)
	{
		boolean test = false;

		if ((pBuf[27] & 0x0f) == 0x07
				&& ((pBuf[28] & 0x0f) == 0x02 || (pBuf[28] & 0x0f) == 0x04))
		{
			test = true;
		}
		
		return test;
	}
	
	/**
	 * Reads an Exp-Golomb ue(v) value at the bit cursor nStartBit[0] and advances it. It counts
	 * the leading zeros n, skips the 1, reads n bits and returns them plus 2^n-1. For example,
	 * bits 00101 give n=2 and suffix 01, so 1+4-1=4.
	 */
	private int readUe(byte[] dat, int nLen, int[] nStartBit) {
		int nZeroNum = 0;
		while (nStartBit[0] < nLen * 8) {
			if ((dat[nStartBit[0] / 8] & (0x80 >>(nStartBit[0] % 8))) != 0)
			{
				break;
			}
			nZeroNum++;
			nStartBit[0]++;
		}
		nStartBit[0]++;
		int dwRet = 0;
		for (int i = 0; i < nZeroNum; i++) {
			dwRet <<= 1;
			if ((dat[nStartBit[0] / 8] & (0x80 >> (nStartBit[0] % 8))) != 0) 
			{
				dwRet += 1;
			}
			nStartBit[0]++;
		}
		return dwRet + (1 << nZeroNum) - 1;
	}

	/**
	 * Maps a ue value k to a signed value: odd k gives +ceil(k/2) and even k gives -k/2. For
	 * example, 3 gives 2, 4 gives -2 and 0 gives 0.
	 */
	private int readSe(byte[] dat, int nLen, int[] nStartBit) {
		int ueVal = readUe(dat, nLen, nStartBit);
		double k = ueVal;
		int nValue = (int) Math.ceil(k / 2);
		if (ueVal % 2 == 0)
			nValue = -nValue;
		return nValue;
	}

	/**
	 * Reads BitCount bits most significant first from the cursor and advances it by that many.
	 */
	private int readBits(int BitCount, byte[] dat, int[] nStartBit) {
		int dwRet = 0;
		for (int i = 0; i < BitCount; i++) {
			dwRet <<= 1;
			if ((dat[nStartBit[0] / 8] & (0x80 >> (nStartBit[0] % 8))) != 0) 
			{
				dwRet += 1;
			}
			nStartBit[0]++;
		}
		return dwRet;
	}

	/**
	 * Reads the NAL header and then the SPS fields in H.264 order up to the picture size. Width
	 * and height are (field+1)*16; for example width field 79 and height field 44 give 1280 by
	 * 720. Returns null when the NAL type is not 7. Cropping is not read, so the size is whole
	 * macroblocks.
	 */
	private int[] h264_decode_seq_parameter_set(byte[] dat, int length) {
		int[] result = new int[3];
		int[] startBit = new int[1];
		int log2_max_frame_num_minus4;
		int pic_order_cnt_type;
		int log2_max_pic_order_cnt_lsb_minus4;

		int forbidden_zero_bit = readBits(1, dat, startBit);
		int priority_id = readBits(2, dat, startBit);
		int nal_unit_type = readBits(5, dat, startBit);
		if (nal_unit_type == 7) {
			int profile_idc = readBits(8, dat, startBit);
			int constraint_set0_flag = readBits(1, dat, startBit);
			int constraint_set1_flag = readBits(1, dat, startBit);
			int constraint_set2_flag = readBits(1, dat, startBit);
			int constraint_set3_flag = readBits(1, dat, startBit);
			int reserved_zero_4bits = readBits(4, dat, startBit);
			int level_idc = readBits(8, dat, startBit);
			int seq_parameter_set_id = readUe(dat, length, startBit);

			if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122
					|| profile_idc == 144) {
				int chroma_format_idc = readUe(dat, length, startBit);
				if (chroma_format_idc == 3) {
					int separate_colour_plane_flag = readBits(1, dat, startBit);
				}
				int bit_depth_luma_minus8 = readUe(dat, length, startBit);
				int bit_depth_chroma_minus8 = readUe(dat, length, startBit);
				int qpprime_y_zero_transform_bypass_flag = readBits(1, dat,
						startBit);
				int seq_scaling_matrix_present_flag = readBits(1, dat, startBit);
				if (seq_scaling_matrix_present_flag != 0) {
					for (int i = 0; i < 8; i++) {
						int seq_scaling_list_present_flag = readBits(1, dat,
								startBit);
					}
				}

			}
			log2_max_frame_num_minus4 = readUe(dat, length, startBit);
			pic_order_cnt_type = readUe(dat, length, startBit);
			if (pic_order_cnt_type == 0) {
				log2_max_pic_order_cnt_lsb_minus4 = readUe(dat, length,
						startBit);
			} else if (pic_order_cnt_type == 1) {
				int delta_pic_order_always_zero_flag = readBits(1, dat,
						startBit);
				int offset_for_non_ref_pic = readSe(dat, length, startBit);
				int offset_for_top_to_bottom_field = readSe(dat, length,
						startBit);
				int num_ref_frames_in_pic_order_cnt_cycle = readUe(dat, length,
						startBit);
				for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
					int offset_for_ref_frame = readSe(dat, length, startBit);
				}
			}
			int num_ref_frames = readUe(dat, length, startBit);
			int gaps_in_frame_num_value_allowed_flag = readBits(1, dat, startBit);
			int pic_width_in_mbs_minus1 = readUe(dat, length, startBit);
			int pic_height_in_map_units_minus1 = readUe(dat, length, startBit);
			result[0] = (pic_width_in_mbs_minus1 + 1) * 16;
			result[1] = (pic_height_in_map_units_minus1 + 1) * 16;
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Only these widths are accepted; any other makes putVideo2Buf log it and keep the previous
	 * size.
	 */
	private boolean isWidthValid(int width)
	{
		if(width==176 || width==320 || width==352 || width==640 ||width==704 || width==1280 || width==1920)
			return true;
		else
			return false;
	}

	/**
	 * Sends a 16-byte 0x79 packet with 1 at offset 14 and start_stop at 15 to the device id from
	 * getVid. Returns true only when the reply's byte 16 is 13 (0x0d). No reply, another command
	 * or a null serverConn gives false.
	 */
	boolean notifyCenterTalk(int devID,byte start_stop){
		boolean z=true;
		int vid=getVid(devID);
	    if(serverConn != null){
	    	AlgorithmClass.memSet(sendBuf, (byte)0, AlgorithmClass.getDefaultBufferSize());
			sendBuf[0] = (byte)0xff;
			sendBuf[1] = 0x79;
			AlgorithmClass.setIntValue(sendBuf, 2, 16);
			AlgorithmClass.setIntValue(sendBuf, 6, clientID);
			AlgorithmClass.setIntValue(sendBuf, 10, vid);
			sendBuf[14]=0x01;
			sendBuf[15]=start_stop;
			if(sendReqWaitForServer(sendBuf,(byte)0x79, 16, 1000) == 0 && currentNode!= null  && currentNode.pBuf[1]==0x79){
				if(currentNode.pBuf[16] != 13)
				z = false;
			}else
				z = false;
	    }else
	    	z = false;
		return z;
	}

	/**
	 * Sends an 11-byte REQ_KEY packet over the transfer socket with 0xffffffff as the clientID,
	 * and does not wait. diffProtocol's transfer branch has no case for a REQ_KEY reply, so any
	 * reply is dropped.
	 */
	void requestTransferKey()
	{
		sendBuf[0] = (byte)0xff;
		sendBuf[1] = PROTOCOL_REQ_KEY;
		AlgorithmClass.setIntValue(sendBuf, 2, 11);
		AlgorithmClass.setIntValue(sendBuf, 6, 0xffffffff);
		sendBuf[10] = 0x04;
		transferConn.send(sendBuf,11);
	}
	
	/**
	 * Builds a DES key from the first 8 bytes of rawKeyData and encrypts exactly one 8-byte block
	 * in ECB mode without padding, so the result is always 8 bytes. Passwords longer than 8 bytes
	 * are cut, and the string is encoded with the platform default charset.
	 */
	static byte[] encrypt(byte[] rawKeyData, String str) throws InvalidKeyException,
			NoSuchAlgorithmException, IllegalBlockSizeException,
			BadPaddingException, NoSuchPaddingException,
			InvalidKeySpecException, NoSuchProviderException {
		SecureRandom sr = new SecureRandom();
		DESKeySpec dks = new DESKeySpec(rawKeyData);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(dks);
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, sr);
		// one block, so that it fits its 9-byte field: the password zero-filled to 8 bytes, as at login
		byte data[] = Arrays.copyOf(str.getBytes(), 8);
		return cipher.doFinal(data);
	}
}
