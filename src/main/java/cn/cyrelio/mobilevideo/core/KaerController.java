/*
 * Exposes one shared controller that logs a user into a central server, caches the device tree in
 * a local database, and starts and stops live video, listening, talking and pan-tilt control on
 * those devices. Almost every network action is handed to the ProtocolProcessor singleton, while
 * node queries go through DatabaseAdapter. Login must run first because it calls init, which sets
 * up both of them. Network events come back through package-private callbacks such as
 * onCenterConnLost, onVideoLost and onCmdAck, which translate them for the registered listeners.
 * Shared state includes the loggedin and loginLost flags, the current player workers, the last
 * pan-tilt target and the xmlHandleLock monitor that getNodes waits on.
 */
package cn.cyrelio.mobilevideo.core;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.ImageView;

import cn.cyrelio.mobilevideo.entity.Node;
import cn.cyrelio.mobilevideo.entity.VideoNode;
import cn.cyrelio.mobilevideo.service.CmdListener;
import cn.cyrelio.mobilevideo.service.DatabaseAdapter;
import cn.cyrelio.mobilevideo.service.LoginListener;
import cn.cyrelio.mobilevideo.service.UserMsgListener;
import cn.cyrelio.mobilevideo.service.VideoListener;
import cn.cyrelio.mobilevideo.service.XmlListener;
import cn.cyrelio.mobilevideo.socket.Packet;
import cn.cyrelio.mobilevideo.util.AlgorithmClass;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * SDK接入开发者应用的最主要的类
 */
public class KaerController
{

    /**
     * Port used by every login to the central server; only the host comes from the caller.
     */
    private static final int CENTER_SERVER_PORT = 22616;

    public static final String SDK_VERSION = "2.01.01";

    /**
     * Status codes handed to LoginListener.onLoginStatus. Login maps raw server results onto
     * LOGIN_OK through LOGIN_UNKNOWN_ERROR, while LOGIN_LOST is sent only from onCenterConnLost.
     */
    public static final int LOGIN_NO_RESPONSE = -1;

    public static final int LOGIN_OK = 0;

    public static final int LOGIN_WRONG_USER_OR_PASSWD = 1;

    public static final int LOGIN_USER_LOGGEDIN = 2;

    public static final int LOGIN_ACCOUNT_BOUND = 3;

    public static final int LOGIN_UNKNOWN_ERROR = -2;

    public static final int LOGIN_LOST = 0xBB;

    /** 云台控制命令：向左转动 */
    public static final byte PTZ_CMD_LEFT = 0x02;

    /** 云台控制命令：向右转动 */
    public static final byte PTZ_CMD_RIGHT = 0x03;

    /** 云台控制命令：向上转动 */
    public static final byte PTZ_CMD_UP = 0x00;

    /** 云台控制命令：向下转动 */
    public static final byte PTZ_CMD_DOWN = 0x01;

    /** 云台控制命令：停止转动 */
    public static final byte PTZ_CMD_STOP = 0x13;

    /** 云台控制命令：摄像头放大 */
    public static final byte PTZ_CMD_ZOOMIN = 0x09;

    /** 云台控制命令：摄像头缩小 */
    public static final byte PTZ_CMD_ZOOMOUT = 0x08;

    /** 云台控制命令：高清设备-摄像头放大 */
    public static final byte PTZ_CMD_HD_ZOOMIN = (byte) 0x88;

    /** 云台控制命令：高清设备-摄像头缩小 */
	public static final byte PTZ_CMD_HD_ZOOMOUT = (byte) 0x89;

    /**
     * Flags passed to requestAudio: 0x00 switches a stream on and 0x01 switches it off, for both
     * listening and talking.
     */
    private static final byte REQ_LISTEN_ON = 0x00;

    private static final byte REQ_LISTEN_OFF = 0x01;

    private static final byte REQ_TALK_ON = 0x00;

    private static final byte REQ_TALK_OFF = 0x01;

    /**
     * Created lazily by getInstance; its fields stay unset until login calls init.
     */
    private static KaerController instance = null;

    /**
     * Set to true only after a login result of 13 and cleared by unInit, so onCenterConnLost
     * reports LOGIN_LOST only for a session that had succeeded.
     */
    private boolean loggedin;

    /**
     * Set when the central connection drops during a logged-in session. After that the video
     * callbacks stop notifying videoListener but still stop the video. init clears it again on the
     * next login.
     */
    private boolean loginLost;

    private LoginListener loginListener;

    private VideoListener videoListener;

    /**
     * Background thread of the latest login attempt; a new login interrupts the old one before
     * starting its own.
     */
    private Thread loginThread;

    private ProtocolProcessor m_ProtocolProcessor;

    private DatabaseAdapter dbAdapter;

    /**
     * Workers for the current talk, audio and video sessions, each null while that session is not
     * running. startRealTimeVideo returns videoPlay as the view to show.
     */
    private TalkPlayWorker talkPlay = null;
    private AudioPlayWorker audioPlay = null;
    private VideoPlayWorker videoPlay = null;
    /**
     * Monitor that getNodes waits on after requesting the node list; whoever finishes processing
     * that list calls notifyAll on it.
     */
    final byte[] xmlHandleLock = new byte[0];

    /**
     * Set to 1 once registerUserListener has run, which makes UserWorkStop stop the user worker;
     * set back to 0 after stopping.
     */
    private int m_iUserInit = 0;

    private CmdListener cmdlistener = null;
    /**
     * Login name kept from login so that onUserListAck can find the current user's record.
     */
    private String m_strLoginName;
    /**
     * Collects user-list payloads across several onUserListAck packets, with m_iMngLength counting
     * the bytes filled so far. It stays null until getUserList allocates it.
     */
    private byte[] m_pMngBuffer = null;
    private int m_iMngLength = 0;

    /**
     * Device and channel of the last PTZControl or StepPTZControl call, kept so stopPTZControl
     * stops the same camera; -1 means no movement has been requested yet. They are volatile
     * because different threads write and read them.
     */
    volatile int m_iPtzVid = -1;
    volatile byte m_byPtzChlid = 0;

    /**
     * Returns the single shared controller and creates it on the first call.
     */
    public static KaerController getInstance()
    {
        if (instance == null)
            instance = new KaerController();
        return instance;
    }

    /**
     * Prepares the protocol layer and the database before a login. It runs at the start of every
     * login, so loginLost is cleared for each new session.
     */
    private void init()
    {
        System.out.println(">>>>>>>>SDK VER:" + KaerController.SDK_VERSION);

        dbAdapter = DatabaseAdapter.getDefault();
        m_ProtocolProcessor = ProtocolProcessor.getInstance();
        m_ProtocolProcessor.init();

        loginLost = false;
    }

    // //////////////////////////////////////////////////////////////////////////////
    // callback from clientThread
    void onCenterConnLost()
    {
        // Only a session that had logged in is reported as lost, and loginLost is set before
        // notifying, so the video callbacks triggered by the teardown stay silent. In both cases
        // unInit then stops the user worker and the protocol layer and clears the database.
        if (loggedin)
        {
            System.out.println(">>>>>>>>KaerController onCenterConnLost() & loggedin");
            loginLost = true;
            if (loginListener != null)
                loginListener.onLoginStatus(LOGIN_LOST);
        }
        else
        {
            System.out.println(">>>>>>>>KaerController onCenterConnLost() & ! loggedin");
        }
        unInit();
    }

    void onVideoLost()
    {
        // After a lost login the listener is not told about the video. stopRealTimeVideo runs in
        // every case so the player and the transfer connection are released.
        if (!loginLost)
        {
            if (videoListener != null)
                videoListener.onVideoLost();
        }
        else
        {
            System.out.println(">>>>>>>>KaerController onVideoLost & loginLost");
        }
        stopRealTimeVideo();
    }

    void onVideoFail()
    {
        // Follows the same rule as onVideoLost: no notification after a lost login, and the video
        // is always stopped.
        if (!loginLost)
        {
            if (videoListener != null)
                videoListener.onVideoFail();
        }
        else
        {
            System.out.println(">>>>>>>>KaerController onVideoFail & loginLost");
        }
        stopRealTimeVideo();
    }

    void onVideoOK()
    {
        // Unlike the failure callbacks, success is reported even after a lost login and nothing is
        // stopped.
        if (videoListener != null)
            videoListener.onVideoOK();
    }

    void onVideoTypeUnsupport()
    {
        if (!loginLost)
        {
            if (videoListener != null)
                videoListener.onVideoTypeUnsupport();
        }
        else
        {
            System.out.println(">>>>>>>>KaerController onVideoTypeUnsupport & loginLost");
        }
        stopRealTimeVideo();
    }

    void onVideoSizeChanged()
    {
        // A size change only resets the player's decoder; with no player running it is ignored.
        if (this.videoPlay != null)
        {
            this.videoPlay.resetDecoder();
        }
    }

    // /////////////////////////////////////////////////////////////////
    public void UserWorkStop()
    {
        // Stops the user worker only if registerUserListener started it. A second call does
        // nothing because the flag has been reset.
        if (m_iUserInit == 1)
        {
            UserProcessor.getInstance();
            UserProcessor.UserWorkStop();
            m_iUserInit = 0;
        }
    }

    /**
     * Tears down a session in this order: user worker, protocol layer, then the local node cache
     * through dbAdapter.zap, and finally marks the user logged out. It runs after every failed
     * login result, on logout and when the central connection is lost.
     */
    private void unInit()
    {
        UserWorkStop();
        m_ProtocolProcessor.unInit();

        dbAdapter.zap();
        loggedin = false;
    }

    // /////////////////////////////////////////////////////////////////
    /**
     * 注册登陆监听器
     * 
     * @param loginListener
     */
    public void registerLoginListener(LoginListener loginListener)
    {
        this.loginListener = loginListener;
    }

    /**
     * 注册用户监听器
     */
    public void registerUserListener(UserMsgListener tuserListener)
    {
        // Marks the user worker as in use so that UserWorkStop, and therefore unInit, will stop it
        // later.
        m_iUserInit = 1;
        UserProcessor.getInstance();
        UserProcessor.registerUserListener(tuserListener);
    }

    public void registerCmdListener(CmdListener tcmdListener)
    {
        System.out.println(">>>>>>>>registerCmdListener()");
        this.cmdlistener = tcmdListener;
    }

    /**
     * 登陆用户管理服务器 strip 用户管理服务器IP iport 用户管理服务器PORT strUserName 当前登陆用户名
     */
    public void loginuserserver(String strip, int iport, String strUserName)
    {
        // Runs the user-management worker against the given server, independently of the central
        // login.
        UserProcessor.getInstance();
        UserProcessor.UserWorkRun(strip, iport, strUserName);
    }

    /**
     * 登陆中心服务器，结果通过LoginListener回调
     */
    public void login(final String strip, final String strUserName, final String strUserPass)
    {
        // init runs before anything else, so each login rebuilds the protocol setup and clears
        // loginLost, even while an earlier login thread is still alive.
        init();

        m_strLoginName = strUserName;

        // 已经向服务器发送登陆请求
        if (loginThread != null && loginThread.isAlive())
        {
            // The earlier attempt is only interrupted, not joined, so its result can still reach
            // loginListener.
            loginThread.interrupt();
            loginThread = null;
        }

        loginThread = new Thread()
        {
            @Override
            public void run()
            {
                // Blocks on the background thread until the server answers. The raw result is then
                // mapped: 13 to LOGIN_OK, 5 or 6 to LOGIN_WRONG_USER_OR_PASSWD, 7 to
                // LOGIN_USER_LOGGEDIN, 10 to LOGIN_ACCOUNT_BOUND, -1 to LOGIN_NO_RESPONSE, and
                // anything else to LOGIN_UNKNOWN_ERROR.
                int nResult = m_ProtocolProcessor
                        .userLogin(strip, CENTER_SERVER_PORT, strUserName, strUserPass);

                switch (nResult)
                {
                    case 13:
                        // Only this branch keeps the session; every other result informs the
                        // listener and then tears the session down with unInit.
                        loggedin = true;
                        if (loginListener != null)
                            loginListener.onLoginStatus(LOGIN_OK);
                        break;
                    case 5:
                    case 6:
                        if (loginListener != null)
                            loginListener.onLoginStatus(LOGIN_WRONG_USER_OR_PASSWD);
                        unInit();
                        break;
                    case 7:
                        if (loginListener != null)
                            loginListener.onLoginStatus(LOGIN_USER_LOGGEDIN);
                        unInit();
                        break;
                    case 10:
                        if (loginListener != null)
                            loginListener.onLoginStatus(LOGIN_ACCOUNT_BOUND);
                        unInit();
                        break;
                    case -1:
                        if (loginListener != null)
                            loginListener.onLoginStatus(LOGIN_NO_RESPONSE);
                        unInit();
                        break;
                    default:
                        if (loginListener != null)
                            loginListener.onLoginStatus(LOGIN_UNKNOWN_ERROR);
                        unInit();
                        break;
                }
            }
        };
        loginThread.start();
    }

    public void logout()
    {
        // The listener is dropped before unInit so no status is reported for a logout the caller
        // asked for.
        loginListener = null;
        unInit();
    }

    public int modifyPassword(String oldpass, String newpass)
    {
        // Returns the protocol layer's raw result without mapping it.
        return m_ProtocolProcessor.modifyPasswd(oldpass, newpass);
    }

    /**
     * 请求xml数据
     * 
     * @return xml数据的实际长度，不大于0表示失败
     */
    private int requestXml(byte[] pBuf, int iBufLength)
    {
        return m_ProtocolProcessor.requestXml(pBuf, iBufLength);
    }

    /**
     * 判断设备是否是高清设备
     * 
     * @param videoType
     * @return
     */
    public boolean isHDCam(String videoType)
    {
        // Only the exact type string CAM0160 counts as HD, and null returns false.
        return (videoType != null && videoType.equals("CAM0160"));
    }

    /**
     * 请求实时视频，同时请求独立音频和对讲数据标志
     * 
     * @param iVid
     * @param bChildId
     * @param bIsSmallCode
     * @return
     */
    private boolean requestVideo(int iVid, byte bChildId, boolean bIsSmallCode)
    {
        // Asks for video only: the video flag is 0x00 and both the audio and talk flags are set to
        // off.
        return requestVideo(iVid, bChildId, bIsSmallCode, (byte) 0x00, REQ_LISTEN_OFF, REQ_TALK_OFF);
    }

    /**
     * 请求实时视频
     * 
     * @param inforID 设备的序列号
     * @param channel 子设备号
     * @param videoType 设备类型
     * @param isChild 是否请求小码流
     * @return 显示视频的视图，失败返回null
     */
    public ImageView startRealTimeVideo(final int inforID, final byte channel, String videoType,
            Context context, final boolean isChild, VideoListener videoListener)
    {
        // The context is held softly so the controller does not keep it alive. If it has been
        // cleared by the time the player is built, VideoPlayWorker receives null.
        final SoftReference<Context> softCtx = new SoftReference<Context>(context);
        // 先请求高清设备参数
        if (videoType.equals("CAM0160"))
        {
            // HD devices need their parameters fetched before the stream. A failure here returns
            // null without touching flag or the listener. videoType must not be null, because
            // equals is called on it.
            if (!requestHDVideoParam(inforID))
            {
                System.out.println(">>>>>>>>requestHDVideoParam() failed isChild" + isChild);
                return null;
            }
        }

        // The video request runs on its own thread, and this latch lets the caller wait up to five
        // seconds for the outcome.
        final CountDownLatch latch = new CountDownLatch(1);

        // Reset before the worker starts, so a result left from an earlier call is not mistaken
        // for this one.
        flag = 0;
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                if (!requestVideo(inforID, channel, isChild))
                {
                    System.out.println(">>>>>>>>requestVideo() failed");
                    // A failed request still closes any transfer connection and clears the frame
                    // buffers before flag reports the failure.
                    disconnectVideo();
                    flag = 1;
                }
                else
                {
                    flag = 2;
                }

                latch.countDown();
            }

        }).start();

        try
        {
            // The wait is skipped if the worker has already set flag. If the five seconds run out,
            // flag is still 0 and the method carries on without a failure result.
            if (flag == 0)
                latch.await(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e2)
        {
            e2.printStackTrace();
        }

        // 延迟等待回调除处理
        try
        {
            Thread.sleep(100);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        // Only an explicit failure returns null; flag values 0 and 2 both go on to create the
        // player.
        if (flag == 1)
        {
            return null;
        }

        // The listener is registered only after the request, so failures before this point are not
        // reported through it.
        this.videoListener = videoListener;

        try
        {
            this.videoPlay = new VideoPlayWorker(softCtx.get());
        }
        catch (Exception e)
        {
            // If the constructor throws, videoPlay keeps its previous value, and killThread is
            // called on that player if there is one.
            if (this.videoPlay != null)
                this.videoPlay.killThread();
            return null;
        }

        try
        {

            // playVideo can throw IllegalStateException while it sets up the decoder. In that case
            // the worker thread is killed and null is returned.
            this.videoPlay.playVideo();

        }
        catch (IllegalStateException e)
        {
            this.videoPlay.killThread();
            System.out.println(">>>>>>>>initDecoder() IllegalStateException caught");
            return null;
        }
        return this.videoPlay;
    }

    // 0: 未请求
    // 1: fail
    // 2: success
    private int flag;

    public int getPicHeight()
    {
        // Returns 0 when no video is playing; getPicWidth follows the same rule.
        int iRes = 0;
        if (this.videoPlay != null)
            iRes = this.videoPlay.getPicHeight();

        return iRes;
    }

    public int getPicWidth()
    {
        int iRes = 0;
        if (this.videoPlay != null)
            iRes = this.videoPlay.getPicWidth();

        return iRes;
    }

    public void stopRealTimeVideo()
    {
        // The player is released first so it stops drawing before the connection goes away.
        if (this.videoPlay != null)
        {
            this.videoPlay.killThread();
            this.videoPlay.destroyDrawingCache();
            this.videoPlay = null;
        }
        // Only a video that the protocol layer marks as on is disconnected, so a second call does
        // not send another disconnect.
        if (m_ProtocolProcessor.videoOn)
        {
            // 先要设置这个标志位，防止状态应答没有到就有可能会出现网络断开的状态通知
            // 网络断开的状态通知就会在停止视频时回调到界面。
            m_ProtocolProcessor.videoOn = false;
            disconnectVideo();
        }

        // Cleared last so that later video callbacks find no listener.
        videoListener = null;
    }

    /**
     * 请求音视频数据 @param iVid 设备的序列号 @param bChildId 子设备号 @param bIsSmallCode
     * 是否请求小码流 @param bVideo 视频标志 @param bAudio 音频标志 @param bTalk 对讲标志 @return 成功返回true
     */
    private boolean request(int iVid, byte bChildId, boolean bIsSmallCode, byte bVideo,
            byte bAudio, byte bTalk)
    {
        // For a small stream the channel is sent with 0x80 added; for example, channel 2 becomes
        // 0x82.
        byte childId = bChildId;
        boolean bResult = false;

        if (bIsSmallCode)
        {
            childId = (byte) (bChildId + 0x80);
        }

        // Returns true only when the protocol layer answers 0.
        int ret = this.m_ProtocolProcessor.requestAudio(iVid, childId, bVideo, bAudio, bTalk);
        if (ret == 0)
            bResult = true;
        return bResult;
    }

    /**
     * 一键开启录像
     * 
     * @param iVid
     * @param bChildId
     * @param value
     * @return
     */
    public int OneKeyOpenMediaReocrd(int iVid, byte bChildId, int value)
    {
        // Passes the device, channel and value straight through and returns the protocol layer's
        // result unchanged.
        return this.m_ProtocolProcessor.OneKeyOpenMediaReocrd(iVid, bChildId, value);
    }

    /**
     * 判断通道是否正在录像
     * 
     * @param iVid
     * @param bChildId
     * @return
     */
    public int IsMediaReocrd(int iVid, byte bChildId)
    {
        return this.m_ProtocolProcessor.IsMediaReocrd(iVid, bChildId);
    }

    /**
     * 获取用户列表
     * 
     * @return
     */
    private int getUserList()
    {
        Log.e("MYLOG", "getUserList");
        // Each request gets a fresh 256 KiB buffer and a zero length, so onUserListAck collects
        // only the answer to this call.
        m_pMngBuffer = new byte[256 * 1024];
        m_iMngLength = 0;
        return m_ProtocolProcessor.getUserList();
    }

    /**
     * 在后台线程中请求音频 @param iVid 设备的序列号 @param bChildId 子设备号 @param
     * bIsSmallCode 是否请求小码流 @param bAudio 音频开关标志 @return 总是返回true
     */
    private boolean requestAudio(final int iVid, final byte bChildId, final boolean bIsSmallCode,
            final byte bAudio)
    {
        // The request is sent from a new thread, and this method returns without waiting on the
        // latch.
        final CountDownLatch latch = new CountDownLatch(1);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte byChid = bChildId;
                try
                {
                    if (bIsSmallCode)
                    {
                        // Applies the same small-stream rule as request: 0x80 is added to the
                        // channel.
                        byChid = (byte) (bChildId + 0x80);
                    }
                    // Sent with video flag 0x00 and talk off; only the listening flag comes from
                    // the caller.
                    m_ProtocolProcessor
                            .requestAudio(iVid, byChid, (byte) 0x00, bAudio, REQ_TALK_OFF);
                }
                finally
                {
                    latch.countDown();
                }
            }

        }).start();
        return true;
    }

    public synchronized boolean startListen(int iVid, byte bChildId, boolean bIsSmallCode)
    {
        boolean status = false;
        // Any earlier audio worker is interrupted and replaced so that only one audio player runs.
        if (audioPlay != null)
        {
            audioPlay.interrupt();
            audioPlay = null;
        }

        audioPlay = new AudioPlayWorker();
        audioPlay.start();
        status = this.requestAudio(iVid, bChildId, bIsSmallCode, REQ_LISTEN_ON);
        if (!status)
        {
            if (audioPlay != null)
            {
                audioPlay.KillThread();
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        }
        else
        {
            // Sets the protocol layer's listening flag once the request has been sent.
            m_ProtocolProcessor.listening = true;
        }

        return status;
    }

    public synchronized boolean stopListen(int iVid, byte bChildId, boolean bIsSmallCode)
    {
        // Listening is cleared first, even when there is no audio worker to stop.
        m_ProtocolProcessor.listening = false;
        boolean status = true;
        if (audioPlay != null)
        {
            // The listen-off request is sent only if an audio worker exists, and the method then
            // returns that request's status.
            status = requestAudio(iVid, bChildId, bIsSmallCode, REQ_LISTEN_OFF);
            audioPlay.KillThread();
        }
        if (talkPlay != null)
        {
            // Stopping listening also stops a running talk worker.
            talkPlay.KillThread();
        }
        return status;
    }

    private boolean requestTalk(final int iVid, final byte bChildId,
            final boolean bIsSmallCode, final byte bTalk)
    {
        final CountDownLatch latch = new CountDownLatch(1);

        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    byte byChild = bChildId;
                    if (bIsSmallCode)
                    {
                        byChild = (byte) (bChildId + 0x80);
                    }
                    // The talk request always keeps listening on, so the device audio goes on
                    // while the talk flag changes.
                    m_ProtocolProcessor
                            .requestAudio(iVid, byChild, (byte) 0x00, REQ_LISTEN_ON, bTalk);
                }
                finally
                {
                    latch.countDown();
                }
            }

        }).start();
        return true;
    }

    public synchronized boolean startTalk(int iVid, byte bChildId, boolean bIsSmallCode)
    {
        boolean status = false;
        // Both old workers are interrupted and dropped, so a new talk session never shares players
        // with an earlier one.
        if (audioPlay != null)
        {
            audioPlay.interrupt();
            System.out.println(">>>>>>>>startTalk() old audioPlay != null  interrupt");
            audioPlay = null;
        }
        if (talkPlay != null)
        {
            talkPlay.interrupt();
            System.out.println(">>>>>>>>startTalk() old talkPlay != null  interrupt");
            talkPlay = null;
        }

        audioPlay = new AudioPlayWorker();
        audioPlay.start();
        status = this.requestTalk(iVid, bChildId, bIsSmallCode, REQ_TALK_ON);
        if (!status)
        {
            System.out.println(">>>>>>>>KaerController--requestTalk() failed");
            if (audioPlay != null)
            {
                audioPlay.KillThread();

                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }

            status = false;

        }
        else
        {
            m_ProtocolProcessor.listening = true;
            // The talk worker is created only after the request has been sent. It gets the plain
            // channel passed in, not the small-stream channel.
            talkPlay = new TalkPlayWorker(iVid, bChildId);
            talkPlay.start();
        }
        return status;

    }

    public synchronized boolean stopTalk(int iVid, byte bChildId, boolean bIsSmallCode)
    {
        // Talk-off is sent with listening still on, so the audio worker keeps playing; only the
        // talk worker is stopped here.
        requestTalk(iVid, bChildId, bIsSmallCode, REQ_TALK_OFF);
        if (talkPlay != null)
        {
            talkPlay.KillThread();
        }
        return true;
    }

    /**
     * 连接设备服务器并请求实时视频 @param iVid 设备的序列号 @param bChildId 子设备号 @param bIsSmallCode
     * 是否请求小码流 @param bVideo 视频标志 @param bAudio 音频标志 @param bTalk 对讲标志 @return 成功返回true
     */
    private boolean requestVideo(int iVid, byte bChildId, boolean bIsSmallCode, byte bVideo,
            byte bAudio, byte bTalk)
    {

        boolean bResult = false;
        // 连接设备服务器
        VideoNode pVedioNode = m_ProtocolProcessor.reqTransferParam(iVid, bChildId, (byte) 0x00);

        System.out.println("pVedioNode.iResult=" + pVedioNode.iResult);
        // An iResult of 0 from reqTransferParam means the transfer-server address in iIp and iPort
        // can be used. That lookup used the channel without the small-stream offset.
        if (pVedioNode.iResult == 0)
        {
            byte childId = bChildId;
            if (bIsSmallCode)
            {
                childId = (byte) (bChildId + 0x80);
            }

            // 请求实时视频
            int ret = this.m_ProtocolProcessor.requestVideo(pVedioNode.iIp, pVedioNode.iPort, iVid,
                    childId, bVideo, bAudio, bTalk);
            // The video connection goes to the transfer server found above, and an answer of 0
            // counts as success.
            if (ret == 0)
                bResult = true;
        }
        return bResult;
    }

    boolean doTalk(int iVid, byte bChildId, int len, byte[] pBuf)
    {
        // The argument order changes here: ProtocolProcessor.doTalk takes the buffer before its
        // length.
        return m_ProtocolProcessor.doTalk(iVid, bChildId, pBuf, len);
    }

    /**
     * 请求高清设备参数 @param iVid 设备的序列号
     */
    private boolean requestHDVideoParam(int iVid)
    {
        return m_ProtocolProcessor.requestHDVideoParam(iVid);
    }

    /**
     * 获取帧的类型数据
     */
    byte getFrameCodeType()
    {
        // Read from the protocol layer on every call rather than cached here.
        return m_ProtocolProcessor.getFrameType();
    }

    /**
     * 断开视频连接 @param 当请求视频后，调用本方法来断开视频 @return
     */
    private boolean disconnectVideo()
    {

        // The transfer connection is closed first, then both frame buffers are emptied so no stale
        // frames reach a later session.
        boolean bResult = m_ProtocolProcessor.disconnectTransfer();

        // 清空缓冲区
        FrameBufClass.getInstance().clearVideoFrameBuf();
        FrameBufClass.getInstance().clearAudioFrameBuf();

        try
        {
            Thread.sleep(100);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * 连续转动云台 @param iVid 设备的序列号 @param bChildId 子设备号 @param bCommand
     * 动作命令，参照PTZ_CMD_* @param speed 转动速度
     */
    public boolean PTZControl(int iVid, byte bChildId, byte bCommand, byte speed)
    {
        // Remembered so that stopPTZControl can stop this camera.
        m_iPtzVid = iVid;
        m_byPtzChlid = bChildId;

        // Mode 0 is the continuous movement described in the method comment. The method returns
        // true whatever the protocol layer does.
        m_ProtocolProcessor.stepPTZControl(iVid, bChildId, bCommand, speed, 0);

        return true;
    }

    /**
     * 步进转动云台 @param iVid 设备的序列号 @param bChildId 子设备号 @param bCommand
     * 动作命令，参照PTZ_CMD_* @param speed 转动速度
     */
    public void StepPTZControl(int iVid, byte bChildId, byte bCommand, byte speed)
    {
        m_iPtzVid = iVid;
        m_byPtzChlid = bChildId;
        // Mode 1 moves the camera one step.
        m_ProtocolProcessor.stepPTZControl(iVid, bChildId, bCommand, speed, 1);
    }

    /**
     * 停止转动云台
     */
    public void stopPTZControl()
    {
        // Stops the camera saved by the last PTZ call, using mode 2 and a fixed speed. Before any
        // PTZ call the target is device -1, channel 0.
        m_ProtocolProcessor.stepPTZControl(m_iPtzVid, m_byPtzChlid, PTZ_CMD_STOP, (byte) 0x1e,
                2);
    }

    /**
     * @param iVid 监控设备号
     * @param pResultBuf 保存返回结果
     */
    private void nodeStatus(int[] iVid, byte[] pResultBuf)
    {
        m_ProtocolProcessor.getNodeStatus(iVid, pResultBuf);
    }

    public int alertDefence(int nodeID, byte bAlert1, byte bAlert2, byte bAlert3, byte bAlert4)
    {
        // The four defence flags are passed on unchanged, and the protocol result is returned.
        return m_ProtocolProcessor.alertDefenceNew(nodeID, bAlert1, bAlert2, bAlert3, bAlert4);
    }

    private void trigXmlThread(XmlListener xmlListener)
    {
        // This listener wakes every thread waiting on xmlHandleLock, whether the list was handled
        // or failed.
        final XmlListener xmlListener1 = new XmlListener()
        {
            @Override
            public void onXmlHandled()
            {
                synchronized (xmlHandleLock)
                {
                    xmlHandleLock.notifyAll();
                }
            }

            @Override
            public void onXmlFailed()
            {
                synchronized (xmlHandleLock)
                {
                    xmlHandleLock.notifyAll();
                }
            }
        };

        XmlThread xmlthread = new XmlThread(xmlListener1);
        xmlthread.start();

    }

    /**
     * Fetches the node list as XML on its own thread, decodes it and reports through the listener
     * given to its constructor.
     */
    private class XmlThread extends Thread
    {
        private XmlListener xmlListener;

        XmlThread(XmlListener xmlListener)
        {
            this.xmlListener = xmlListener;
        }

        @Override
        public void run()
        {
            // requestXml returns the length actually received; zero or less counts as failure.
            byte[] pBuf = new byte[2 * 512 * 1024]; // 定义1M的数据空间去接收xml文件
            int iXmlLength;
            iXmlLength = KaerController.this.requestXml(pBuf, pBuf.length);
            if (iXmlLength > 0)
            {
                String xml = null;
                try
                {
                    // Decoded as gb2312, using only the bytes actually received.
                    xml = new String(pBuf, 0, iXmlLength, "gb2312");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    SAXRssService stream = new SAXRssService();
                    stream.readRssXml(xml);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Handled is reported even if parsing threw, because that exception is caught
                // above.
                xmlListener.onXmlHandled();
            }
            else
            {
                // A length of zero or less skips parsing and reports failure.
                xmlListener.onXmlFailed();
            }
        }
    }

    /**
     * 获取防区状态
     * 
     * @param nodeID 父亲节点nodeID
     * @return int[4] 四个防区的状态，无记录时全为0
     */
    public int[] getAlertStatus(int nodeID)
    {
        // The lookup uses the node's device vid, not nodeID itself. With no entry in alertMap, all
        // four zones stay 0.
        ProtocolProcessor.AlertState alertState;
        int status[] =
        { 0, 0, 0, 0 };

        int vid = m_ProtocolProcessor.getVid(nodeID);
        System.out.println(">>>>>>>>getAlertStatus vid " + vid);
        alertState = ProtocolProcessor.alertMap.get(vid);
        if (alertState != null)
        {
            status[0] = alertState.a1;
            status[1] = alertState.a2;
            status[2] = alertState.a3;
            status[3] = alertState.a4;
            System.out.println(">>>>>>>>getAlertStatus " + vid + " " + status[0] + " " + status[1]
                    + " " + status[2] + " " + status[3]);
        }
        return status;
    }

    /**
     * 更新节点的防区状态
     * 
     * @param inforID 所属设备inforID
     * @param status 防区状态
     */
    void updateAlertStatus(int inforID, byte status[])
    {
        // Runs one update per zone: index i sets the alert of the type 4 child whose nodeID is i +
        // 1. For example, status {1, 0} under inforID 7 sets alert 1 on nodeID 1 and alert 0 on
        // nodeID 2.
        String sql = "";
        for (int i = 0; i < status.length; i++)
        {
            sql = "update node set alert = " + status[i] + " where type=4 and " + "parentID = "
                    + inforID + " and " + "nodeID = " + (i + 1);
            dbAdapter.update(sql);
        }
    }

    private void updateNodeState(String sql)
    {
        // For each row, column 1 is parsed as the vid passed to nodeStatus, and byte 2 of the
        // seven-byte reply becomes that row's state.
        Cursor cursor = dbAdapter.query(sql);
        cursor.moveToFirst();
        int recCount = cursor.getCount();
        // This loop pattern is used throughout: moveToNext past the last row leaves the position
        // equal to the count, which ends the loop.
        while (cursor.getPosition() != recCount)
        {
            int iVid[] =
            { Integer.parseInt(cursor.getString(1)) };
            byte iVidOnline[] = new byte[7];

            nodeStatus(iVid, iVidOnline);

            sql = "update node set state = " + iVidOnline[2] + " where _id = "
                    + cursor.getString(0);
            dbAdapter.update(sql);

            cursor.moveToNext();

        }
        cursor.close();
    }

    public List<Node> findNodes(String strSearch)
    {
        List<Node> listNodes = new ArrayList<Node>();
        // A null or empty search text returns null rather than an empty list.
        if (strSearch == null || strSearch.equals(""))
            return null;
        // 单引号转义，避免拼接出错误的SQL
        String sqlFind = "select * from node where (type=1 or type=2) and name like '%"
                + strSearch.replace("'", "''") + "%'";
        // For example, the search text O'Brien is sent as name like '%O''Brien%'.
        Cursor cursor = dbAdapter.query(sqlFind);
        cursor.moveToFirst();
        int recCount = cursor.getCount();
        while (cursor.getPosition() != recCount)
        {
            Node node = new Node();
            // Columns read here: 0 is _id, 2 is name, 3 is type and 6 is state.
            node.setName(cursor.getString(2));
            node.setId(Integer.parseInt(cursor.getString(0)));
            node.setType(Integer.parseInt(cursor.getString(3)));
            node.setState(Integer.parseInt(cursor.getString(6)));
            listNodes.add(node);
            cursor.moveToNext();
        }
        cursor.close();

        return listNodes;
    }

    public List<Node> getNodes(String sId)
    {
        List<Node> listNodes = new ArrayList<Node>();

        String sql;
        // A null id asks the server for the whole tree and returns its root entries. A non-empty
        // id returns the children of that node, and an empty id returns null.
        if (sId == null)
        {
            // held from the request on, so that the end of the list can't be notified before the wait
            synchronized (xmlHandleLock)
            {
                // If the request cannot be sent, the method returns null without waiting.
                if (m_ProtocolProcessor.requestNodes() == false)
                {
                    listNodes = null;
                }
                else
                {
                    // 1.service manager&local node
                    try
                    {
                        // Blocks until another thread calls notifyAll on xmlHandleLock, as the
                        // listener built in trigXmlThread does once the XML has been handled or
                        // has failed. The lock is released while waiting.
                        xmlHandleLock.wait();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Root entries are type 1 and type 2 nodes whose parent is not the nodeID of
                    // any type 1 node.
                    sql = "select * from node where (type=1 or type=2) and (parentID not in " +
                            "(select nodeID from node where type=1))";

                    Cursor cursor = dbAdapter.query(sql);
                    cursor.moveToFirst();
                    int recCount = cursor.getCount();
                    while (cursor.getPosition() != recCount)
                    {
                        Node node = new Node();
                        node.setName(cursor.getString(2));
                        node.setId(Integer.parseInt(cursor.getString(0)));
                        node.setType(Integer.parseInt(cursor.getString(3)));
                        node.setState(Integer.parseInt(cursor.getString(6)));
                        // Column 5 is inforID and column 14 is the MAC.
                        node.setInforID(cursor.getInt(5));
                        node.setMac(cursor.getString(14));
                        listNodes.add(node);

                        cursor.moveToNext();

                    }
                    cursor.close();
                }
            }
        }
        else
        {
            if (sId.equals(""))
                listNodes = null;
            else
            {
                // The id is inserted into the SQL as it is, so it must be a number.
                sql = "select * from node where _id=" + sId;
                Cursor cursor = dbAdapter.query(sql);
                cursor.moveToFirst();
                int recCount = cursor.getCount();

                while (cursor.getPosition() != recCount)
                {

                    // Column 1 is the nodeID that children refer to as parentID, and column 12 is
                    // the video type handed on to every child camera.
                    int type = Integer.parseInt(cursor.getString(3));
                    int nodeID = Integer.parseInt(cursor.getString(1));
                    String strVdoType = cursor.getString(12);
                    // 1.service manager
                    if (type == 1)
                    {
                        // A type 1 node lists its type 1 and type 2 children.
                        sql = "select * from node where (type=1 or type=2) and " +
                            "parentID=" + nodeID;
                        Cursor cursorSon = dbAdapter.query(sql);
                        cursorSon.moveToFirst();
                        int recCountSon = cursorSon.getCount();

                        while (cursorSon.getPosition() != recCountSon)
                        {
                            Node node = new Node();

                            node.setName(cursorSon.getString(2));
                            node.setId(Integer.parseInt(cursorSon.getString(0)));
                            node.setType(Integer.parseInt(cursorSon.getString(3)));
                            node.setState(Integer.parseInt(cursorSon.getString(6)));
                            node.setParentID(Integer.parseInt(cursorSon.getString(4)));
                            node.setInforID(cursorSon.getInt(5));
                            node.setMac(cursorSon.getString(14));

                            listNodes.add(node);

                            cursorSon.moveToNext();
                        }
                        cursorSon.close();
                    }
                    // 2.intelligent front
                    else if (type == 2)
                    {
                        // A type 2 node lists its type 10 and type 11 children, which take on the
                        // parent's video type.
                        sql = "select * from node where (type=10 or type=11) and " +
                            "parentID=" + nodeID;
                        Cursor cursorSon = dbAdapter.query(sql);
                        cursorSon.moveToFirst();
                        int recCountSon = cursorSon.getCount();
                        while (cursorSon.getPosition() != recCountSon)
                        {
                            Node node = new Node();
                            node.setName(cursorSon.getString(2));
                            node.setId(cursorSon.getInt(0));
                            node.setType(cursorSon.getInt(3));
                            node.setNodeID(cursorSon.getInt(1));
                            node.setParentID(cursorSon.getInt(4));
                            node.setVideoType(strVdoType);
                            node.setInforID(cursorSon.getInt(5));
                            // Type 11 children carry an alert state. It starts at 0 and is
                            // replaced by the parent's alertMap entry for this child's inforID,
                            // unless that lookup gives -1.
                            if (cursorSon.getInt(3) == 11)
                            {
                                node.setAlert(0);
                                ProtocolProcessor.AlertState alertState;

                                alertState =
                                        ProtocolProcessor.alertMap
                                                .get(m_ProtocolProcessor.getVid(nodeID));
                                if (alertState != null)
                                {
                                    int state = alertState.getAlertState(cursorSon.getInt(5));
                                    if (state != -1)
                                    {
                                        node.setAlert(state);
                                    }
                                }
                            }
                            listNodes.add(node);

                            cursorSon.moveToNext();
                        }
                        cursorSon.close();
                    }

                    // Nodes of any other type add nothing to the list.
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }

        return listNodes;
    }

    /**
     * 通过mac获取nodeID
     * 
     * @param mac
     * @return nodeid: 如果返回-1则为获取失败
     */
    public int mac2NodeID(String mac)
    {
        // Stays -1 when no type 2 node has this MAC; with several matches, the first row is used.
        int nodeID = -1;

        // 单引号转义，避免拼接出错误的SQL
        String sql = "select nodeID from node where type=2 and mac='"
                + (mac == null ? null : mac.replace("'", "''")) + "'";
        Cursor cursor = dbAdapter.query(sql);

        if (cursor.moveToFirst())
        {
            nodeID = cursor.getInt(0);
        }
        cursor.close();
        return nodeID;
    }

    /**
     * 通过nodeID获取inforID
     * 
     * @param nodeID 节点编号
     * @return inforID: 如果返回-1则为获取失败
     */
    public int node2InfoID(int nodeID)
    {
        // Stays -1 when no node has this nodeID; otherwise the first matching row's inforID is
        // returned.
        int infoID = -1;

        String sql = "select inforID from node where nodeID=" + nodeID;
        Cursor cursor = dbAdapter.query(sql);

        if (cursor.moveToFirst())
        {
            infoID = cursor.getInt(0);
        }
        cursor.close();

        return infoID;
    }

    // /////////////////////////////////////////////////////////////////////
    // callback for device state update
    void onDevStateUpdate(Packet pack)
    {
        byte state;
        int devID;
        // Byte 10 holds the new state, and the int at offset 6 holds the device inforID, which may
        // match several rows.
        state = pack.pBuf[10];
        devID = AlgorithmClass.getIntValue(pack.pBuf, 6);
        // 更新数据库中设备的在线状态
        dbAdapter.update("update node set state=" + state + " where inforID=" + devID);
    }

    void onCmdAck(Packet pack)
    {
        if (this.cmdlistener != null)
        {

            int iCmd;
            int iAck;
            int iVid;
            int iChlid;
            // Only media-record set and query acks are forwarded; other packets are ignored, and
            // nothing is read without a registered listener.
            if (pack.pBuf[1] == ProtocolProcessor.SET_MEDIA_RECORD)
            {
                iCmd = 0;
                System.out.println(">>>>>>>>sonCmdAck iCmd=0");
                // At least 48 bytes are needed to read the ack byte at index 47.
                if (pack.iBufLength >= 48)
                {
                    iAck = pack.pBuf[47];

                    // 应答码13表示成功
                    if (iAck == 13)
                    {
                        iAck = 0;
                    }
                    // Channel at index 46 and vid as an int at offset 42; both commands use this
                    // layout.
                    iChlid = pack.pBuf[46];
                    iVid = AlgorithmClass.getIntValue(pack.pBuf, 42);
                    this.cmdlistener.onCmdAck(iVid, iChlid, iCmd, iAck);
                }
            }
            else if (pack.pBuf[1] == ProtocolProcessor.GET_MEDIA_RECORD)
            {
                iCmd = 1;
                System.out.println(">>>>>>>>sonCmdAck iCmd=1");
                // The query ack is one byte later, at index 48, so the packet must be longer than
                // 48 bytes. Its value is passed on without mapping 13 to 0.
                if (pack.iBufLength > 48)
                {
                    iAck = pack.pBuf[48];
                    iChlid = pack.pBuf[46];
                    iVid = AlgorithmClass.getIntValue(pack.pBuf, 42);
                    this.cmdlistener.onCmdAck(iVid, iChlid, iCmd, iAck);
                    System.out.println(">>>>>>>>sonCmdAck iCmd=1,iVid=" + iVid + ",iChlid="
                            + iChlid + ",iAck=" + iAck);
                }
            }
        }
        else
        {
            System.out.println(">>>>>>>>sonCmdAck null");
        }

    }

    /*****************************************************
    * 描述:  将字节数组转换成字符串
    *
    * 输入:
    *     bydata  需要转换的字节源字符
    *
    * 返回:  转换后的字符串
    ******************************************************/
    public String getMyString(byte[] bydata)
    {
        String strRet = "";
        int iDatalen = 0;

        // The length stops at the first zero byte, so the bytes 41 42 00 43 decode as AB. With no
        // zero byte, the whole array is used.
        for (int i = 0; i < bydata.length; i++)
        {
            if (bydata[i] == 0)
            {
                break;
            }
            iDatalen++;
        }

        byte[] szTempName;
        szTempName = Arrays.copyOfRange(bydata, 0, iDatalen);
        try
        {
            // Decoded as GBK; an unsupported charset leaves the empty string as the result.
            strRet = new String(szTempName, "GBK");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return strRet;
    }

    void onUserListAck(Packet pack)
    {
        // The payload starts after a 43-byte header and is appended to m_pMngBuffer, limited to
        // the free space. For example, with 262100 of 262144 bytes filled, a 100-byte payload is
        // cut to 44. A null buffer means no list was requested, so nothing is stored.
        int iDatalen = pack.iBufLength - 43;
        if (m_pMngBuffer == null)
        {
            iDatalen = 0;
        }
        else if (iDatalen > m_pMngBuffer.length - m_iMngLength)
        {
            iDatalen = m_pMngBuffer.length - m_iMngLength;
        }
        if (iDatalen > 0)
        {
            AlgorithmClass.copyArray(
                                    m_pMngBuffer,
                                    m_iMngLength,
                                    pack.pBuf,
                                    43,
                                    iDatalen);

            m_iMngLength = m_iMngLength + iDatalen;
        }

        // A 0xFF at index 42 marks the last packet. Only then is the buffer split into 52-byte
        // records; for example, 260 bytes give 5 records, and any bytes left over are ignored.
        if (pack.pBuf[42] == (byte) 0xFF)
        {
            final int iStructLen = 52;
            int iCount = m_iMngLength / (iStructLen);

            byte[] byUser = new byte[128];
            byte[] byName = new byte[32];
            byte[] byLoginName = new byte[8];

            for (int i = 0; i < iCount; i++)
            {

                // Each record is copied to the start of byUser, so only its first 52 of 128 bytes
                // change.
                AlgorithmClass.copyArray(
                                        byUser,
                                        0,
                                        m_pMngBuffer,
                                        (iStructLen) * i,
                                        iStructLen);
                // Only records whose first byte is 1 are decoded, with the login name taken from
                // offset 44 and the display name from offset 12.
                if (byUser[0] == 1)
                {
                    AlgorithmClass.copyArray(
                                            byUser,
                                            0,
                                            m_pMngBuffer,
                                            (iStructLen) * i,
                                            iStructLen);

                    AlgorithmClass.copyArray(byLoginName, 0, byUser, 44, 8);

                    // Setting the last byte to zero limits the login name to 7 bytes; the display
                    // name is limited to 31 bytes the same way.
                    byLoginName[7] = 0;
                    String strLoginName = getMyString(byLoginName);

                    AlgorithmClass.copyArray(byName, 0, byUser, 12, 32);

                    byName[31] = 0;
                    String strUserName = getMyString(byName);
                    Log.e("MYLOG", "strLoginName=" + strLoginName + ",strUserName=" + strUserName);
                    // Scanning stops at the record whose login name matches the name used to log
                    // in.
                    if (strLoginName.equals(m_strLoginName))
                    {
                        break;
                    }
                }

            }

        }

    }

    void onDelNode(Packet pack)
    {
        AlgorithmClass.getIntValue(pack.pBuf, 42);
    }

}
