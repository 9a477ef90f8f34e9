/*
 * Shows live video for one device channel, and lets the user pan, tilt and zoom the camera with
 * buttons or touch gestures, turn listening and talk-back on and off, and save a snapshot to
 * external storage. onCreate reads the device id, type and channel from the Intent, shows a
 * progress dialog and starts PlayThread, which asks the shared KaerController for a video view.
 * Results from that thread, from the video callbacks and from the login callback come back as
 * Message codes on the main-thread Handler. The Handler then attaches the view, closes the dialog,
 * or shows a modal error that ends the screen. inforID stays a String and is parsed to an int on
 * every controller call.
 */
package cn.cyrelio.mobilevideo.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cyrelio.mobilevideo.core.KaerController;
import cn.cyrelio.mobilevideo.service.LoginListener;
import cn.cyrelio.mobilevideo.service.VideoListener;
import cn.cyrelio.mobilevideo.tools.MyToast;

import com.example.kemobilevideo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlayActivity extends BaseActivity implements
		GestureDetector.OnGestureListener {
	/**
	 * Raw screen coordinates of the first finger, so a drag is measured the same way wherever on
	 * the screen it starts.
	 */
	private float begPointx = 0;
	private float begPointy = 0;

	/**
	 * Display size in pixels, read once in onCreate. The video view sizes and the snapshot bitmap
	 * all come from these two values, and they are not read again after a rotation.
	 */
	private int syswidth, sysheight;
	/**
	 * Replaced in onCreate by the low 8 bits of channelID. For example, "3" gives 3 and "258"
	 * gives 2.
	 */
	byte channel = (byte) 0xff;// 播放的通道号

	/**
	 * Loaded in InitView from the "childChannel" preference and passed to every listen, talk and
	 * video call.
	 */
	boolean isChild = false;// 判断通道是否为单通道或子通道

	// 监听变量
	boolean isListen = false;
	// 对讲变量
	boolean isTalk = false;

	/**
	 * Interrupted and cleared by the error dialogs and the back key, and cleared again in
	 * onDestroy.
	 */
	private PlayThread playTh = null;// 视频播放线程

	/**
	 * 控件变量
	 */
	private ProgressDialog progressDialog;

	private TextView tv_channelName;

	private Button btn_talkOn; // 设置关闭对讲按钮
	private Button btn_talkOff; // 设置打开对讲按钮
	private Button btn_listenOn; // 设置关闭监听按钮
	private Button btn_listenOff; // 设置打开监听按钮

	private RelativeLayout rl_top;
	private LinearLayout ll_pztField;// 云台控制层
	private LinearLayout ll_lightField;// 变倍控制层
	private FrameLayout ff_playFrameLayout;// 显示视频窗口的框架布局层
	private LinearLayout ll_ctrl;// 底部按钮层
	private LinearLayout ll_menu;// 播放总层

	private ImageView vv;// 播放视频控件

	private VideoListener videoListener;// 监听视频状态
	private LoginListener loginListener;// 监听注册号是否在另一台手机登陆

	/**
	 * Created in onCreate, so it runs on the main thread. Background threads and listeners reach
	 * the UI only by posting one of the codes below to it.
	 */
	private Handler handler;
	/**
	 * Sources of each code: 1 comes from loginListener; 2, 4 and 7 from videoListener; 3 from
	 * videoListener or from PlayThread when no view is returned; 5 from MyCamera; 6 from
	 * PlayThread.
	 */
	private static final int m_startProgress = 2;// 视频请求成功，关闭进度框
	private static final int m_stopProgress = 3;// 视频请求失败
	private static final int m_SDKFail = 1;// 注册号已在另一台手机登陆
	private static final int m_videoLost = 4;// 播放后视频中断时
	private static final int m_startCamera = 5;// 拍照后重新显示视频控件
	private static final int m_videoReady = 6;// 取到视频控件，加入播放窗口
	private static final int m_Unsupport = 7;// 后台反馈异常视频格式

	// 手势变量
	private static final int TOUCH_MOVE = 1;// 拖动
	private static final int TOUCH_ZOOM = 2;// 缩放
	private static final int TOUCH_HOME = 0;// 初始化
	/**
	 * Set to TOUCH_MOVE on the first finger down and to TOUCH_ZOOM when a second finger lands at
	 * least 10 px away. It goes back to TOUCH_HOME when any finger lifts.
	 */
	private int mode;

	/**
	 * Finger spacing taken at ACTION_POINTER_DOWN. Every later move during that pinch is compared
	 * against this fixed reference.
	 */
	private float pre;// 两根手指初始距离
	/**
	 * Time in milliseconds of the last PTZ command sent by a gesture. It starts at 0, so the first
	 * drag or pinch command always passes the 100 ms or 200 ms throttle.
	 */
	private long datatime;// 记录时间
	/**
	 * Read from the int preference "sb_ytSpeed", with 63 (0x3f) as the default. The cast to byte
	 * keeps only the low 8 bits.
	 */
	private byte speed;

	/**
	 * 拍照变量
	 */
	private SoundPool sp_sound;
	/**
	 * Sample id returned by SoundPool.load, played for the shutter sound on each snapshot.
	 */
	private int isound_num;

	/**
	 * Each controller call runs Integer.parseInt on this value. A missing or non-numeric id throws
	 * NumberFormatException at that call.
	 */
	String inforID;// 设备id
	String videoType;// 设备类型
	String channelID;

	/**
	 * The process-wide KaerController instance. It is set to null in onDestroy.
	 */
	private KaerController controller;

	/**
	 * Waits 10 ms on its own thread, then posts m_startCamera so the Handler makes vv visible
	 * again. The snapshot click hides vv after its drawing cache has been saved.
	 */
	class MyCamera extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = m_startCamera;

			try {
				Thread.sleep(10);
				post(handler, msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registers the same loginListener again each time the screen comes back to the foreground.
	 * onCreate has already registered it once before the first onResume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (loginListener != null) {
			controller.registerLoginListener(loginListener);
		}
	}

	/**
	 * 横竖屏监听事件
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Each orientation is checked with its own if, so a square or undefined orientation
		// matches neither branch and leaves the layout unchanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏

			rl_top.setVisibility(View.VISIBLE);
			ll_ctrl.setVisibility(View.VISIBLE);
			ll_menu.setVisibility(View.VISIBLE);

			// Portrait: 98.5% of the width by 3/5 of the height, in integer math. For 720x1280
			// this is 709x768. The size matches m_videoReady and the capture bitmap.
			FrameLayout.LayoutParams vvParms = new FrameLayout.LayoutParams(
					syswidth * 985 / 1000,
					sysheight * 3 / 5);
			vv.setLayoutParams(vvParms);

		}
		// Hides the title bar, the button bar and the menu so the video can fill the screen. The
		// size swaps the stored portrait values: for 720x1280 it is (1280+50) x (720-50) =
		// 1330x670.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
			rl_top.setVisibility(View.GONE);
			ll_ctrl.setVisibility(View.GONE);
			ll_menu.setVisibility(View.GONE);

			FrameLayout.LayoutParams vvParms = new FrameLayout.LayoutParams(
					sysheight + 50, syswidth - 50);
			vv.setLayoutParams(vvParms);
		}
		// The framework callback runs only after both layout branches have been applied.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 播放界面初始化方法
	 */
	void InitView() {
		// Runs after setContentView in onCreate, because findViewById needs the inflated layout.
		// It attaches the single click listener to every button, loads the shutter sound and reads
		// the PTZ speed and child-channel flag from preferences.
		rl_top = (RelativeLayout) findViewById(R.id.rl_playChannelName);

		Button btn_back = (Button) findViewById(R.id.button_backInPlay);
		tv_channelName = (TextView) findViewById(R.id.textView_playChannelName);
		Button btn_ptz = (Button) findViewById(R.id.btn_ptz);// 云台控制
		Button btn_camera = (Button) findViewById(R.id.btn_camera);// 拍照
		Button btn_light = (Button) findViewById(R.id.btn_bianbei);// 变倍控制

		btn_talkOn = (Button) findViewById(R.id.btn_talk_on);
		btn_talkOff = (Button) findViewById(R.id.btn_talk_off);
		btn_listenOn = (Button) findViewById(R.id.btn_listen_on);
		btn_listenOff = (Button) findViewById(R.id.btn_listen_off);

		ll_pztField = (LinearLayout) findViewById(R.id.LinearLayout_ptzfield);
		ll_lightField = (LinearLayout) findViewById(R.id.LinearLayout_lightfield);
		ll_ctrl = (LinearLayout) findViewById(R.id.LinearLayout_btnfield);
		ff_playFrameLayout = (FrameLayout) findViewById(R.id.layout_play);
		ll_menu = (LinearLayout) findViewById(R.id.linearLayout_menu);

		Button btn_ptzup = (Button) findViewById(R.id.btn_ptz_up);
		Button btn_ptzdown = (Button) findViewById(R.id.btn_ptz_down);
		Button btn_ptzleft = (Button) findViewById(R.id.btn_ptz_left);
		Button btn_ptzright = (Button) findViewById(R.id.btn_ptz_right);
		Button btn_big = (Button) findViewById(R.id.btn_ptz_big);
		Button btn_small = (Button) findViewById(R.id.btn_ptz_small);

		btn_ptz.setOnClickListener(listener);
		btn_camera.setOnClickListener(listener);
		btn_light.setOnClickListener(listener);
		btn_talkOn.setOnClickListener(listener);
		btn_talkOff.setOnClickListener(listener);
		btn_listenOn.setOnClickListener(listener);
		btn_listenOff.setOnClickListener(listener);

		btn_ptzup.setOnClickListener(listener);
		btn_ptzdown.setOnClickListener(listener);
		btn_ptzleft.setOnClickListener(listener);
		btn_ptzright.setOnClickListener(listener);
		btn_big.setOnClickListener(listener);
		btn_small.setOnClickListener(listener);

		btn_back.setOnClickListener(listener);

		// Up to 10 streams on the system audio stream. load works asynchronously, so the sample
		// may not be playable at the very first instant.
		sp_sound = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5); // 加载播放声效的声音池
		isound_num = sp_sound.load(this, R.raw.paizhao, 1); // 获得声效

		// Both the speed and the child-channel flag come from the same "ytSpeed" preferences file.
		SharedPreferences speed = getSharedPreferences("ytSpeed", Context.MODE_PRIVATE);
		this.speed = (byte) speed.getInt("sb_ytSpeed", 63);

		SharedPreferences sp = getSharedPreferences("ytSpeed", Context.MODE_PRIVATE);
		isChild = sp.getBoolean("childChannel", false);
	}

	/**
	 * One handler for every button, chosen by view id. isOK holds the boolean result of the last
	 * talk or listen call, and each case assigns it before reading it.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		boolean isOK = false;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Stops listening, then the stream, then finishes with a fade-out. Exceptions from
			// stopping the stream are swallowed so that the screen still closes.
			case R.id.button_backInPlay:// 返回
				controller.stopListen(Integer.parseInt(inforID), channel,
						isChild);
				if (controller != null) {
					try {
						controller.stopRealTimeVideo();
					} catch (Exception e) {
					}
				}
				PlayActivity.this.finish();
				overridePendingTransition(0, R.anim.fade2);
				break;
			// Buttons send one StepPTZControl step per click. Drags use continuous PTZControl
			// instead, ended by stopPTZControl when the finger lifts.
			case R.id.btn_ptz_left:
				controller.StepPTZControl(Integer.parseInt(inforID), channel,
						KaerController.PTZ_CMD_LEFT, speed);
				
				break;
			case R.id.btn_ptz_up:
				controller.StepPTZControl(Integer.parseInt(inforID), channel,
						KaerController.PTZ_CMD_UP, speed);
				break;
			case R.id.btn_ptz_down:
				controller.StepPTZControl(Integer.parseInt(inforID), channel,
						KaerController.PTZ_CMD_DOWN, speed);
				break;
			case R.id.btn_ptz_right:
				controller.StepPTZControl(Integer.parseInt(inforID), channel,
						KaerController.PTZ_CMD_RIGHT, speed);
				break;
			case R.id.btn_ptz_big:
				// HD cameras use other zoom codes. Button zoom always uses a fixed speed of 40
				// rather than the saved speed.
				if (controller.isHDCam(videoType)) {// 高清云台镜头控制
					System.out
							.println(">>>>>>>>hd zoom in ; videoType = "
									+ videoType);
					controller.StepPTZControl(
							Integer.parseInt(inforID), channel,
							KaerController.PTZ_CMD_HD_ZOOMIN, (byte) 40);
				}else{
					System.out.println(">>>>>>>>zoom in ; videoType = " + videoType);
					controller.StepPTZControl(Integer.parseInt(inforID),
							channel, KaerController.PTZ_CMD_ZOOMIN,
							(byte) 40);
				}
				
				break;
			case R.id.btn_ptz_small:
				if (controller.isHDCam(videoType)) {// 高清云台镜头控制
					System.out
							.println(">>>>>>>>hd zoom out ; videoType = "
									+ videoType);
					controller.StepPTZControl(
							Integer.parseInt(inforID), channel,
							KaerController.PTZ_CMD_HD_ZOOMOUT, (byte) 40);
				}
				else{
					System.out.println(">>>>>>>>zoom out ; videoType = " + videoType);
					controller.StepPTZControl(Integer.parseInt(inforID),
							channel, KaerController.PTZ_CMD_ZOOMOUT,
							(byte) 40);
				}
				
				break;
			// Order of a snapshot: save the current frame to a file, hide vv, start MyCamera to
			// show vv again after 10 ms, then play the shutter sound. Without a mounted card only
			// a toast is shown.
			case R.id.btn_camera:
				if (vv != null) {
					if (checkSDCard()) {
						ff_playFrameLayout.invalidate();
						GetandSaveCurrentImage();
						vv.setVisibility(View.GONE);
						MyCamera myc = new MyCamera();
						myc.setPriority(Thread.MIN_PRIORITY);
						myc.start();
						sp_sound.play(isound_num, 1.0f, 1.0f, 0, 0, 1.0f);
					} else {
						MyToast.show("未检测到SD卡，抓拍失败", PlayActivity.this);
					}
				}
				break;

			// The pan panel and the zoom panel replace each other, so only one is visible at a
			// time.
			case R.id.btn_ptz:// 切换至云台控制layout
				ll_lightField.setVisibility(View.GONE);
				ll_pztField.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_bianbei:// 切换至变倍控制layout
				ll_lightField.setVisibility(View.VISIBLE);
				ll_pztField.setVisibility(View.GONE);
				break;

			// btn_talk_on is the button shown while talk is active, so clicking it stops talk. The
			// buttons swap only when the controller reports success, and listening stays on.
			case R.id.btn_talk_on:// 关闭对讲按钮
				isOK = controller.stopTalk(Integer.parseInt(inforID), channel,
						isChild);
				if (isOK) {
					btn_talkOn.setVisibility(View.GONE);
					btn_talkOff.setVisibility(View.VISIBLE);
					isTalk = false;
				}
				break;
			// A successful talk start also sets the listen buttons and isListen to their "on"
			// state.
			case R.id.btn_talk_off:// 打开对讲按钮
				isOK = controller.startTalk(Integer.parseInt(inforID), channel,
						isChild);
				if (isOK) {
					btn_talkOn.setVisibility(View.VISIBLE);
					btn_talkOff.setVisibility(View.GONE);
					btn_listenOn.setVisibility(View.VISIBLE);
					btn_listenOff.setVisibility(View.GONE);
					isListen = true;
					isTalk = true;
				}
				break;
			case R.id.btn_listen_off:// 打开监听按钮
				isOK = controller.startListen(Integer.parseInt(inforID),
						channel, isChild);
				if (isOK) {
					btn_listenOn.setVisibility(View.VISIBLE);
					btn_listenOff.setVisibility(View.GONE);
					isListen = true;
				}
				break;
			// A successful listen stop also sets talk to "off", both in the buttons and in isTalk.
			case R.id.btn_listen_on:// 关闭监听按钮
				isOK = controller.stopListen(Integer.parseInt(inforID),
						channel, isChild);
				if (isOK) {
					btn_listenOff.setVisibility(View.VISIBLE);
					btn_listenOn.setVisibility(View.GONE);
					btn_talkOff.setVisibility(View.VISIBLE);
					btn_talkOn.setVisibility(View.GONE);
					isListen = false;
					isTalk = false;
				}
				break;
			}
		}
	};

	/**
	 * Order matters here. The controller and Handler are created before loginListener is
	 * registered, so a login callback always finds a Handler. The window features come before
	 * setContentView, and InitView comes after it. The dialog and videoListener exist before
	 * PlayThread starts, because the thread's result dismisses the dialog and the thread passes
	 * videoListener on.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = KaerController.getInstance();
		handler = new Handler() { // Handler处理接收的消息，并进行相应操作
			@Override
			public void handleMessage(Message msg) {
				// onDestroy clears handler; what still arrives then is for a screen that is gone
				if (handler == null) {
					return;
				}
				switch (msg.what) {
				// Stops listening and the stream and logs out. A dialog that cannot be cancelled
				// then sends the user to LoginActivity.
				case m_SDKFail: // sdk错误
					controller.stopListen(Integer.parseInt(inforID), channel,
							isChild);
					controller.stopRealTimeVideo();
					controller.logout();

					new AlertDialog.Builder(PlayActivity.this)
							.setMessage("与中心连接异常断开，请重新登录！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
											setResult(RESULT_OK);
											// 返回登录界面
											if (playTh != null) {
												playTh.interrupt();
												playTh = null;
											}
											Intent intent = new Intent(
													PlayActivity.this,
													LoginActivity.class);
											startActivity(intent);
											overridePendingTransition(0, R.anim.fade2);
										}
									}).setCancelable(false).show();
					break;
				// This only closes the dialog. vv is attached separately, through m_videoReady.
				case m_startProgress:
					// Checks the main thread's interrupt flag, not PlayThread's.
					if (!Thread.currentThread().isInterrupted()) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					break;
				// Closes the dialog and shows a modal error. Pressing OK interrupts PlayThread and
				// finishes the screen.
				case m_stopProgress:
					if (!Thread.currentThread().isInterrupted()) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();

						}
						new AlertDialog.Builder(PlayActivity.this)
								.setMessage("请求视频失败，请重试！")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialoginterface,
													int i) {
												setResult(RESULT_OK);
												if (playTh != null) {
													playTh.interrupt();
													playTh = null;
												}
												PlayActivity.this.finish();
												overridePendingTransition(0, R.anim.fade2);
											}
										}).setCancelable(false).show();
					}
					break;
				// Stops listening and shows a modal error. Pressing OK finishes the screen.
				case m_videoLost:
					if (!Thread.currentThread().isInterrupted()) {
						controller.stopListen(Integer.parseInt(inforID),
								channel, isChild);
						new AlertDialog.Builder(PlayActivity.this)
								.setMessage("视频异常中断，请重试！")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialoginterface,
													int i) {
												setResult(RESULT_OK);
												if (playTh != null) {
													playTh.interrupt();
													playTh = null;
												}
												PlayActivity.this.finish();
												overridePendingTransition(0, R.anim.fade2);
											}
										}).setCancelable(false).show();
					}
					break;
				case m_startCamera:// 拍照后重新显示视频控件
					vv.setVisibility(View.VISIBLE);
					break;
				// Runs on the main thread, which is the only thread allowed to change views. It
				// clears the frame first so that only vv is left in it, then gives vv the same
				// portrait size used elsewhere.
				case m_videoReady:// 将视频控件加入播放窗口
					ff_playFrameLayout.removeAllViews();
					ff_playFrameLayout.addView(vv);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							syswidth * 985 / 1000,
							sysheight * 3 / 5);
					vv.setLayoutParams(params);
					break;

				// Closes the dialog, stops listening and shows a modal error. Pressing OK finishes
				// the screen.
				case m_Unsupport:
					if (!Thread.currentThread().isInterrupted()) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						controller.stopListen(Integer.parseInt(inforID),
								channel, isChild);
						new AlertDialog.Builder(PlayActivity.this)
								.setMessage("视频格式不支持!")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												setResult(RESULT_OK);
												if (playTh != null) {
													playTh.interrupt();
													playTh = null;
												}
												PlayActivity.this.finish();
												overridePendingTransition(
														0, R.anim.fade2);

											}
										}).setCancelable(false).show();
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		loginListener = new LoginListener() {
			@Override
			public void onLoginStatus(int stats) {
				if (!Thread.currentThread().isInterrupted()) {
					// Only status LOGIN_LOST is acted on. Other statuses are ignored. The handler
					// moves the reaction onto the main thread.
					if (stats == KaerController.LOGIN_LOST) {// 注册号已在另一台手机登陆
						Message msg = new Message();
						msg.what = m_SDKFail;
						post(handler, msg);
					}
				}
			}
		};
		controller.registerLoginListener(loginListener);

		Intent intent = getIntent();
		inforID = intent.getStringExtra("InforID");
		videoType = intent.getStringExtra("vdotype");
		channelID = intent.getStringExtra("channelID");
		// A missing channelID makes parseInt throw, which ends onCreate before any view exists.
		channel = (byte) (Integer.parseInt(channelID) & 0xFF);
		String channelName = intent.getStringExtra("channelName");
		// requestWindowFeature has to run before setContentView, which is why it comes after the
		// Intent is read but before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display awake while video plays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.play);

		InitView();
		tv_channelName.setText(channelName);

		// The default display's metrics give the current pixel size, so the stored values depend
		// on the orientation at creation time.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		syswidth = dm.widthPixels;
		sysheight = dm.heightPixels;

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("提示：");
		progressDialog
				.setIcon(R.drawable.tip);
		progressDialog
				.setMessage("正在请求视频，请稍候...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置进度条的形式为圆形转动的进度条
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false); // 设置是否可以通过点击Back键取消
		// Cannot be cancelled with Back. It is closed by m_startProgress, m_stopProgress,
		// m_Unsupport or onDestroy.
		progressDialog.show();

		videoListener = new VideoListener() {

			@Override
			public void onVideoTypeUnsupport() {
				Message msg = new Message();
				msg.what = m_Unsupport;
				post(handler, msg);
			}

			@Override
			public void onVideoOK() {
				Message msg = new Message();
				msg.what = m_startProgress;
				post(handler, msg);
			}

			@Override
			public void onVideoFail() {
				Message msg = new Message();
				msg.what = m_stopProgress;
				post(handler, msg);
			}

			@Override
			public void onVideoLost() {
				Message msg = new Message();
				msg.what = m_videoLost;
				post(handler, msg);
			}

		};
		// Starts only after the Handler, the listeners and the dialog are ready, since the thread
		// reads all of them.
		playTh = new PlayThread(); // 创建播放线程并启动
		playTh.start();

	}

	/** 从视频对应的显示控件中获取图片并保存到SD卡. */
	private void GetandSaveCurrentImage() {
		// 1.构建Bitmap
		String SavePath;
		// Returns null when external storage is not mounted, and then only a toast is shown.
		SavePath = getSDCardPath();
		if (SavePath == null) {
			MyToast.show("抓拍失败，请检查SD卡！", PlayActivity.this);
		} else {
			SavePath += "/MobileVideo2014/ScreenImage";
			// bmp is later reassigned to the view's drawing cache, so the PNG holds the cached
			// image of vv, or of the frame layout when vv is null.
			Bitmap bmp = Bitmap.createBitmap(syswidth * 985 / 1000,
					sysheight * 3 / 5, Bitmap.Config.ARGB_8888);

			// 2.获取屏幕截图，通过View，getDrawingCache()来获取Bitmap视图
			View decorview = ff_playFrameLayout;
			if (vv != null) {
				decorview = vv;
			}

			decorview.setDrawingCacheEnabled(true);
			bmp = decorview.getDrawingCache();
			String nameString = "";
			FileOutputStream fos = null;

			try {
				File path = new File(SavePath);

				// 文件
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd-HH-mm-ss-SS");
				Date curDate = new Date();
				// The pattern is year-month-day-hour-minute-second and then milliseconds padded to
				// at least two digits. Each snapshot therefore gets a name based on its time.
				nameString = formatter.format(curDate);
				String filepath = SavePath + "/" + nameString + ".png";
				File file = new File(filepath);

				// Creates the whole folder chain on first use.
				if (!path.exists()) {
					path.mkdirs();
				}

				if (!file.exists()) {
					file.createNewFile();
				}

				fos = new FileOutputStream(file);
				if (null != fos) {
					// PNG is lossless, so Bitmap.compress ignores the quality value of 90.
					bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.flush();
					fos.close();
					MyToast.show("图片已保存至MobileVideo2014/ScreenImage/",
							PlayActivity.this);
				}
			} catch (Exception e) {
				// On failure, closes the stream and deletes any file with this snapshot's name
				// from the folder. Errors during this cleanup are ignored.
				MyToast.show("抓拍失败！", PlayActivity.this);
				try {
					// closed before the half-written file is deleted
					if (fos != null) {
						fos.close();
					}
					File f = new File("/sdcard/MobileVideo2014/ScreenImage");
					File[] fl = f.listFiles();
					for (int i = 0; i < fl.length; i++) {
						if (fl[i].getName().equals(nameString + ".png")) {
							fl[i].delete();
						}
					}
				} catch (Exception e2) {

				}

				e.printStackTrace();
			}
			// Recycles the drawing-cache bitmap, then drops the cache so the next snapshot builds
			// a fresh one.
			bmp.recycle();
			decorview.destroyDrawingCache();
		}
	}

	/**
	 * 获取SDCard的目录路径功能
	 */
	private String getSDCardPath() {
		String sdcardPath = null;
		boolean sdcardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdcardExist) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			sdcardPath = sdcardDir.toString();
		}
		return sdcardPath;
	}

	/**
	 * 判断SDCard是否存在
	 */
	private boolean checkSDCard() {
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Scales a distance against a base onto the range 0 to 63. Any result of 30 (0x1E) or more
	 * jumps to 63. For example, 100 of 400 gives 15, while 200 of 400 gives 31, which becomes 63.
	 * A distance at or above the base also gives 63.
	 */
	byte GetPTZSpeed(float iDistance, float iBase) // 根据平移距离、基准值计算速度
	{
		byte iSpeed;

		Log.e("MYLOG", "GetPTZSpeed iDistance=" + iDistance + ",iBase=" + iBase);
		// 转速计算原理为，滑动距离除以屏幕距离的是速度乘以最大速度值，此结果即为实际速度
		if (iDistance >= iBase) {
			// 实际速度超过最大值
			iSpeed = (byte) 0x3f;
		} else {
			iSpeed = (byte) (iDistance * 0x3f / iBase);
		}

		if (iSpeed >= 0x1E) {
			iSpeed = 0x3f;
		}
		return iSpeed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Masking strips the pointer index bits, so the pointer-down and pointer-up cases match
		// whichever finger caused them.
		switch (me.getAction() & MotionEvent.ACTION_MASK) {
		// 手指按下事件
		case MotionEvent.ACTION_DOWN:
			begPointx = me.getRawX();
			begPointy = me.getRawY();
			mode = TOUCH_MOVE;
			break;
		// 手指移开事件
		case MotionEvent.ACTION_UP:
			// After a pinch, ACTION_POINTER_UP has already set the mode to TOUCH_HOME and stopped
			// PTZ, so a second stop is skipped.
			if (mode == TOUCH_MOVE) {
				controller.stopPTZControl();
			}

			mode = TOUCH_HOME;
			break;
		// 手指滑动事件
		case MotionEvent.ACTION_MOVE:
			// Distances are measured from the ACTION_DOWN point, which is never moved. A held drag
			// therefore keeps repeating the same direction, at most every 100 ms, with the same
			// direction codes as the buttons.
			if (mode == TOUCH_MOVE) {
				float endPointx = me.getRawX();
				float endPointy = me.getRawY();

				float xGap = endPointx - begPointx;// 左右移动距离
				float yGap = endPointy - begPointy;// 上下移动距离
				// The longer axis decides the direction, and a tie counts as horizontal. Moves
				// within 2 px of the start send nothing.
				if (Math.abs(xGap) >= Math.abs(yGap)) { // 左右移动距离大于上下移动距离
					if (xGap < -2) {
						long nowtime = System.currentTimeMillis();
						if (nowtime - datatime >= 100) {// 每两次执行间隔不小于100毫秒
							datatime = System.currentTimeMillis();
							controller.PTZControl(Integer.parseInt(inforID),
									channel, KaerController.PTZ_CMD_LEFT, speed);
						}

					} else if (xGap > 2) {
						long nowtime = System.currentTimeMillis();
						if (nowtime - datatime >= 100) {
							datatime = System.currentTimeMillis();
							controller.PTZControl(Integer.parseInt(inforID),
									channel, KaerController.PTZ_CMD_RIGHT,
									speed);
						}

					}
				} else { // 上下移动距离大于左右移动距离
					// Screen y grows downward, so moving the finger upward gives a negative yGap
					// and sends UP.
					if (yGap < -2) {
						long nowtime = System.currentTimeMillis();
						if (nowtime - datatime >= 100) {// 每两次执行间隔不小于100毫秒
							datatime = System.currentTimeMillis();
							controller.PTZControl(Integer.parseInt(inforID),
									channel, KaerController.PTZ_CMD_UP, speed);
						}

					} else if (yGap > 2) {
						long nowtime = System.currentTimeMillis();
						if (nowtime - datatime >= 100) {
							datatime = System.currentTimeMillis();
							controller.PTZControl(Integer.parseInt(inforID),
									channel, KaerController.PTZ_CMD_DOWN, speed);
						}

					}
				}

			} else if (mode == TOUCH_ZOOM) {
				// 第二个手指接触屏幕后 进行其它处理
				float now = space(me);
				// Spacings of 10 px or less are ignored. pre is at least 10 in zoom mode, so the
				// division never divides by zero.
				if (now > 10f) {
					float scale = now / pre;
					// Exact float comparison means almost any change of finger spacing counts as a
					// zoom, limited to one step per 200 ms. This shares datatime with panning.
					if (scale == 1) {// 距离不变时不处理

					} else if (scale > 1) {// 放大

						long nowtime = System.currentTimeMillis();
						if (nowtime - datatime >= 200) {
							datatime = System.currentTimeMillis();

							controller
									.StepPTZControl(Integer.parseInt(inforID),
											channel,
											KaerController.PTZ_CMD_ZOOMIN, speed);
						}

					} else {// 缩小
						long nowtime = System.currentTimeMillis();
						if (nowtime - datatime >= 200) {
							datatime = System.currentTimeMillis();
							controller
									.StepPTZControl(Integer.parseInt(inforID),
											channel,
											KaerController.PTZ_CMD_ZOOMOUT,
											speed);
						}

					}
				}
			}

			break;
		// 有手指离开屏幕，但屏幕还有一个或多个触摸点
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger of a pinch ends the whole gesture. The finger that is left
			// does not pan until a new ACTION_DOWN.
			mode = TOUCH_HOME;
			controller.stopPTZControl();
			break;
		// 当屏幕上已经有一个或多个触摸点的情况下，
		// 再有其它手指按下事件就会触发这个事件
		case MotionEvent.ACTION_POINTER_DOWN:
			// Needs two pointers, which this event guarantees. Closer than 10 px, the mode stays
			// TOUCH_MOVE.
			pre = space(me);// 计算初始距离
			if (pre >= 10) {// 两点距离超过10，设置可缩放
				mode = TOUCH_ZOOM;
			}
			break;

		}
		// Returns true for every action, so this activity consumes each touch event.
		return true;
	}

	/**
	 * All the GestureDetector callbacks below are empty or return true. The touch handling happens
	 * in onTouchEvent.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	/**
	 * Straight-line distance between pointers 0 and 1 in view coordinates. For example, offsets of
	 * 30 and 40 give 50.
	 */
	private float space(MotionEvent event) { // 获取第一个触点和第二个触点距离
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reacts only to the first Back press event, not to key repeats from holding the key. The
		// event is still passed to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {// 返回键：停止监听和视频并退出
			controller.stopListen(Integer.parseInt(inforID), channel, isChild);
			if (playTh != null) {
				playTh.interrupt();
				playTh = null;
			}
			if (controller != null) {
				try {
					controller.stopRealTimeVideo();
				} catch (Exception e) {
				}
			}
			PlayActivity.this.finish();
			overridePendingTransition(0, R.anim.fade2);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 视频播放线程
	 */
	class PlayThread extends Thread {
		@Override
		public void run() {
			// A single message is sent with either m_stopProgress or m_videoReady.
			Message msg = new Message();

			SoftReference<Context> softCtx = new SoftReference<Context>(
					PlayActivity.this);
			// Called on this background thread because the call may block until the stream
			// answers. The returned view is only added to the layout later, through m_videoReady
			// on the main thread, because views may only be changed there.
			vv = controller.startRealTimeVideo(Integer.parseInt(inforID),
					channel, videoType, softCtx.get(), isChild, videoListener);

			// Without a view there is nothing to attach, so the request is treated as a failure
			// and leads to the failure dialog.
			if (vv == null) {// 未取到videoview
				msg.what = m_stopProgress;
			} else {// 取到videoview
				msg.what = m_videoReady;
			}
			if (!post(handler, msg)) {
				// the screen was closed while the video was requested, so its video stops too
				KaerController.getInstance().stopRealTimeVideo();
			}

		}
	}

	@Override
	public void onDestroy() {
		// The dialog is closed before the window goes away, so it is not left attached to a
		// destroyed activity.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		videoListener = null;
		tv_channelName = null;
		btn_talkOn = null;
		btn_talkOff = null;
		btn_listenOn = null;
		btn_listenOff = null;
		// Frees the sound pool. After this, isound_num no longer refers to a playable sample.
		sp_sound.release();
		sp_sound = null;
		ll_pztField = null;
		ll_lightField = null;
		ff_playFrameLayout = null;
		ll_ctrl = null;
		ll_menu = null;
		rl_top = null;
		if (vv != null) {
			vv.destroyDrawingCache();
			vv = null;
		}
		inforID = null;
		channelID = null;
		videoType = null;
		controller = null;
		loginListener = null;
		// Clearing the Handler here makes the Handler ignore messages that arrive later, and makes
		// later posts from PlayThread report failure.
		handler = null;
		playTh = null;
		progressDialog = null;
		super.onDestroy();
	}

}
