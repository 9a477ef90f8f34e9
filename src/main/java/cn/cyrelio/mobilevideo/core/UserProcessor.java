/*
 * Keeps one login session with a central server in static state, driven by a heartbeat thread that
 * logs in and then sends heartbeats. Each request is a byte packet with a head byte, a class byte,
 * the length and client id as ints at offsets 2 and 6, and the protocol code at offset 14. A reply
 * is matched in diffProtocol against serverWaitProtocol, stored in currentNode and signalled
 * through centerNotifier to the thread waiting in sendReqWaitForServer. UserWorkRun supplies the
 * address and user name that each login reads.
 */
package cn.cyrelio.mobilevideo.core;

import android.util.Log;

import cn.cyrelio.mobilevideo.service.UserMsgListener;
import cn.cyrelio.mobilevideo.socket.ClientSocket;
import cn.cyrelio.mobilevideo.socket.Packet;
import cn.cyrelio.mobilevideo.socket.SocketListener;
import cn.cyrelio.mobilevideo.util.AlgorithmClass;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class UserProcessor {
    final static byte PROTOCAL_HEAD = (byte) 0xFF;
    final static byte PROTOCAL_LOGIN = 0;
    final static byte PROTOCAL_HEART = 1;
    final static byte PROTOCAL_OVERMSG = 5;
    final static byte PROTOCAL_BINDMSG = 6;

    private static UserProcessor __instance = null;
    private static boolean threadRunning = false;
    private static UserMsgListener userListener = null;
    private static Heartbeat heartThread = null;

    private static int m_iConnectOk = 0;
    private static String m_strIp;
    private static int m_iPort;
    private static String m_strUser;
    private static int m_iClientId = -1;
    private static int m_iConnectId = -1;
    private static Packet currentNode = null;
    /**
     * The awaited code when no request is pending; it is restored after a login reply.
     */
    private static byte serverWaitProtocol = (byte) 0xC8; //200

    private static Notifier centerNotifier = new Notifier();
    /**
     * A lost connection clears the state, so the heartbeat thread logs in again on its next check.
     */
    private static SocketListener centerSocketListener = new SocketListener() {

        @Override
        public void onPacket() {
        }

        @Override
        public void onConnLost() {
            m_iConnectOk = 0;
            m_iConnectId = -1;
        }
    };

    public ClientSocket serverConn = new ClientSocket(centerSocketListener);

    static public UserProcessor getInstance() {
        if (__instance == null) {
            __instance = new UserProcessor();
            init();
        }
        return __instance;
    }

    /**
     * Replaces any running heartbeat thread; the interrupted one ends at its next sleep, since
     * sleep throws once the thread's interrupt flag is set.
     */
    private static void init() {
        threadRunning = true;
        if (heartThread != null) {
            heartThread.interrupt();
            heartThread = null;
        }
        heartThread = new Heartbeat();
        heartThread.start();

        Log.e("USER", "init");
    }

    public static int getConnectId() {
        return m_iConnectId;
    }

    public static void registerUserListener(UserMsgListener mlistener) {
        userListener = mlistener;
    }

    /**
     * Stores the server address and user name, then restarts the heartbeat thread so the next
     * login uses them.
     */
    public static void UserWorkRun(String strIp, int iPort, String strUser) {
        m_strIp = strIp;
        m_strUser = strUser;
        m_iPort = iPort;
        init();
    }

    /**
     * Stops the heartbeat and drops the connection; threadRunning stays true, so a later
     * UserWorkRun or init starts a new heartbeat.
     */
    public static void UserWorkStop() {
        if (heartThread != null) {
            heartThread.interrupt();
            heartThread = null;
        }
        getInstance().serverConn.disconnect();

        m_iConnectId = -1;
        m_iConnectOk = 0;

        Log.e("USER", "UserWorkStop");
    }


    /**
     * Sends just the 15-byte header of the 32-byte buffer, ending in the heartbeat code at offset
     * 14.
     */
    public static void SendHeart() {
        byte[] sendBuf = new byte[32];
        int iLen = 15;
        AlgorithmClass.memSet(sendBuf, (byte) 0, 32);

        // header: head flag, protocol class, length, client id, protocol
        sendBuf[0] = PROTOCAL_HEAD;
        sendBuf[1] = 1;
        AlgorithmClass.setIntValue(sendBuf, 2, iLen);
        AlgorithmClass.setIntValue(sendBuf, 6, m_iClientId);
        sendBuf[14] = PROTOCAL_HEART;

        getInstance().serverConn.send(sendBuf, iLen);
        Log.e("USER", "SendHeart");
    }

    /**
     * Returns the hardware address of the first interface that is not loopback, point-to-point or
     * virtual and reports a non-empty address, or null when none does.
     */
    private static byte[] getMacAddress() {
        Enumeration<NetworkInterface> interfaces = null;

        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e1) {
            e1.printStackTrace();
        }

        NetworkInterface ni;
        byte[] macAddress;
        while (interfaces.hasMoreElements()) {
            ni = interfaces.nextElement();
            try {
                if (ni.isLoopback()
                        || ni.isPointToPoint()
                        || ni.isVirtual())
                    continue;
            } catch (SocketException e) {
                e.printStackTrace();
            }

            macAddress = null;
            try {
                macAddress = ni.getHardwareAddress();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            if (macAddress != null && macAddress.length > 0)
                return macAddress;
        }
        macAddress = null;
        return macAddress;
    }

    /**
     * Returns 1 when a login reply arrives within 2000 ms, else -1. The client id at offset 6 of
     * the reply replaces m_iClientId and goes into later packets.
     */
    private static int userLogin() {
        int iRet = -1;
        byte[] sendBuf = new byte[63];
        int iLen = 63;
        AlgorithmClass.memSet(sendBuf, (byte) 0, 63);

        sendBuf[0] = PROTOCAL_HEAD;
        sendBuf[1] = 1;
        AlgorithmClass.setIntValue(sendBuf, 2, iLen);
        AlgorithmClass.setIntValue(sendBuf, 6, m_iClientId);
        sendBuf[14] = PROTOCAL_LOGIN;

        // The user name at offset 15 and the MAC as a hex string at offset 31 complete the 63-byte
        // packet.
        AlgorithmClass.copyString(sendBuf, 15, m_strUser, m_strUser.length());

        byte[] byMac = getMacAddress();
        String strMac = AlgorithmClass.toHexString(byMac);
        Log.e("USER", "userLogin,byMac=" + strMac);
        AlgorithmClass.copyString(sendBuf, 31, strMac, strMac.length());

        if (sendReqWaitForServer(sendBuf, PROTOCAL_LOGIN, iLen, 2000) == 0) {
            if (currentNode != null && currentNode.pBuf[14] == PROTOCAL_LOGIN) {
                iRet = 1; //connect OK
                m_iClientId = AlgorithmClass.getIntValue(currentNode.pBuf, 6);
                currentNode = null;
                serverWaitProtocol = (byte) 0xC8;
            }
        }
        return iRet;
    }

    /**
     * Returns 0 only if a reply with code bType arrives within iTimeOut ms, else -1, including
     * when the send fails. waitForReply clears the flag on entry, so the wakeup made here does not
     * count as a reply.
     */
    private static int sendReqWaitForServer(byte[] pBuf, byte bType, int iLength, int iTimeOut) {
        int iResult = -1;

        if (getInstance().serverConn.send(pBuf, iLength)) {
            getInstance();
            currentNode = null;
            serverWaitProtocol = bType;
            centerNotifier.wakeup(); // wake up Processor

            if (centerNotifier.waitForReply(iTimeOut)) {
                if (currentNode != null) //We get data before overtime
                    iResult = 0;
            }
        }
        return iResult;
    }

    /**
     * Reconnects from scratch and returns the login result: 1 on success, -1 if the connect or the
     * login fails.
     */
    private static int LoginServer() {
        int iRet = -1;
        if (getInstance().serverConn != null) {
                getInstance().serverConn.disconnect();

                m_iConnectId = getInstance().serverConn.connect(m_strIp, m_iPort);
                if (m_iConnectId != -1) {
                    iRet = userLogin();
                } else {
                    Log.e("USER", "connect fail");
                }
        }
        return iRet;
    }

    private static void DoProtocal(Packet pNode) {
        if (pNode.pBuf[14] == PROTOCAL_OVERMSG) {
            if (userListener != null) {
                Log.e("USER", "PROTOCAL_OVERMSG");
                userListener.onUserMsg(PROTOCAL_OVERMSG, 0);
            }
        } else if (pNode.pBuf[14] == PROTOCAL_BINDMSG) {
            if (userListener != null) {
                Log.e("USER", "PROTOCAL_BINDMSG");
                userListener.onUserMsg(PROTOCAL_BINDMSG, 0);
            }
        }
    }


    /**
     * Packets are told apart by the code at offset 14. The awaited one becomes the reply, and the
     * rest go to DoProtocal, which passes only codes 5 and 6 on to the listener.
     */
    public static void diffProtocol(Packet pNode) {
        if (pNode != null) {
            if (pNode.pBuf[14] == serverWaitProtocol) {
                currentNode = pNode;
                centerNotifier.wakeup();
            } else {
                DoProtocal(pNode);
            }
        }
    }

    /**
     * Ticks every 100 ms, and iCount starts at 100, so the first login try comes on the first
     * tick. LoginServer returns 1 or -1, and the retry branch runs only while m_iConnectOk is 0,
     * which onConnLost and UserWorkStop restore. Once connected, a heartbeat goes out every 100
     * ticks, the first on the tick that logged in.
     */
    private static class Heartbeat extends Thread {
        public void run() {
            int iCount = 100;
            while (threadRunning) {
                try {
                    sleep(100);
                    iCount++;
                    if (m_iConnectOk == 0) {
                        if (iCount >= 100) {
                            m_iConnectOk = LoginServer();
                            if (m_iConnectOk == 0) iCount = 0;
                            Log.e("USER", "LoginServer =" + m_iConnectOk);
                        }
                    }
                    if (iCount >= 100) {
                        iCount = 0;
                        if (m_iConnectOk == 1) SendHeart();
                    }
                } catch (InterruptedException e) {
                    Log.e("USER", "Heart thread interrupted");
                    break;
                }
            }
            Log.e("USER", "Heart thread end");
        }
    }
}
