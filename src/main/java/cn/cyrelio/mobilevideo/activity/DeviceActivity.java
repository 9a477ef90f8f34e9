/*
 * Shows the list of nodes fetched after login and sends taps on to ChannelActivity. onCreate
 * registers a login listener and a user-message listener with the shared KaerController, shows a
 * progress dialog, and starts a thread that fetches the nodes. Results come back as Messages whose
 * what code picks the branch in handler: 1 means the connection was lost, 2 means the node list is
 * ready, 100 means the service time has ended, and 101 means the account is bound elsewhere.
 * Leaving by the back button or the back key logs out first. The search box opens ChannelActivity
 * with the search text instead of a node id.
 */
package cn.cyrelio.mobilevideo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.cyrelio.mobilevideo.core.KaerController;
import cn.cyrelio.mobilevideo.entity.Node;
import cn.cyrelio.mobilevideo.service.LoginListener;
import cn.cyrelio.mobilevideo.service.UserMsgListener;
import cn.cyrelio.mobilevideo.tools.MyToast;

import com.example.kemobilevideo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceActivity extends BaseActivity
{

	/**
	 * Written by the loader thread and read on the main thread in case 2. It stays null until
	 * loading finishes, and it is also null if getNodes returned null, which case 2 treats as a
	 * lost connection.
	 */
	private List<Node> nodes;

	private KaerController controller;

	private LoginListener loginListener;

	private Handler handler;

	private UserMsgListener userlisten;

	private ListView list;

	private EditText ed_findName;

	private ProgressDialog progressDialog;

	/**
	 * InitViews attaches this listener to the search and back buttons.
	 */
	private View.OnClickListener listener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.button_backInLvdevice:
				// Logs out before finishing, so leaving the list ends the session; the back key
				// does the same in onKeyDown.
				controller.logout();
				DeviceActivity.this.finish();
				DeviceActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.btn_modifyPwd:
				Intent intent = new Intent(DeviceActivity.this, ModifyActivity.class);
				DeviceActivity.this.startActivity(intent);
				DeviceActivity.this.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
				break;
			case R.id.btn_findDevice:
				// The text is trimmed, so input of only spaces counts as empty and shows a toast
				// instead of opening the search.
				String findStr = ed_findName.getText().toString().trim();
				if (findStr.equals(""))
				{
					MyToast.show("请输入设备名称", DeviceActivity.this);
				} else
				{
					Intent intent2 = new Intent(DeviceActivity.this, ChannelActivity.class);
					// ChannelActivity gets findStr here, instead of the id and channelName extras
					// that a list tap sends.
					intent2.putExtra("findStr", findStr);
					DeviceActivity.this.startActivity(intent2);
					DeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				break;
			}
		}
	};

	/**
	 * This also runs right after onCreate, so the listener is registered a second time then. On
	 * later resumes it registers this screen's listener again, for example after ModifyActivity
	 * has registered its own.
	 */
	protected void onResume()
	{
		super.onResume();
		if (loginListener != null)
		{
			controller.registerLoginListener(loginListener);
		}
	};

	/**
	 * Must run after setContentView, because it looks up views in the lvdevice layout. It also
	 * hides the modify-password button and requests focus for a hidden text view instead of
	 * leaving focus to the search box.
	 */
	void InitViews()
	{
		list = (ListView) findViewById(R.id.lv_device);
		ed_findName = (EditText) findViewById(R.id.editText_needFindDeviceName);
		Button btn_serch = (Button) findViewById(R.id.btn_findDevice);
		Button btn_back = (Button) findViewById(R.id.button_backInLvdevice);
		Button btn_modifyPwd = (Button) findViewById(R.id.btn_modifyPwd);
		btn_modifyPwd.setVisibility(View.INVISIBLE);
		btn_serch.setOnClickListener(listener);
		btn_back.setOnClickListener(listener);
		btn_serch.setVisibility(View.VISIBLE);
		ed_findName.setVisibility(View.VISIBLE);
		final TextView config_hidden = (TextView) findViewById(R.id.textView_config_hidden_indevice);
		config_hidden.requestFocus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		controller = KaerController.getInstance();
		handler = new Handler()
		{

			public void handleMessage(android.os.Message msg)
			{
				// onDestroy clears handler; what still arrives then is for a screen that is gone
				if (handler == null)
				{
					return;
				}
				AlertDialog.Builder alert;
				switch (msg.what)
				{
				// Posted on LOGIN_LOST. After logout, the dialog cannot be cancelled, so its
				// button, which opens LoginActivity, is the only way on.
				case 1:
					controller.logout();
					alert = new AlertDialog.Builder(DeviceActivity.this);
					alert.setMessage("与中心连接异常断开，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// This activity is not finished here; LoginActivity is started on top
							// of it.
							DeviceActivity.this.setResult(RESULT_OK);
							Intent intent = new Intent(DeviceActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}).setCancelable(false).show();
					break;
				case 2:
					// Each row holds the name, the id as a String, the raw type and state, and an
					// icon resource chosen from type and state.
					ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
					// The dialog is dismissed whether or not nodes came back, because the loader
					// posts message 2 in both cases.
					if (progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					if (nodes != null)
					{
						for (Node node : nodes)
						{
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("name", node.getName());
							map.put("id", String.valueOf(node.getId()));
							map.put("type", node.getType());
							map.put("state", node.getState());
							// Type 1 always gets the home icon. Other types pick by state: 0 is
							// offline, 1 is online, 2 stores null, and any other state leaves no
							// img key.
							if (node.getType() == 1)
							{
								map.put("img", R.drawable.home);
							} else
							{
								if (node.getState() == 0)
								{
									map.put("img", R.drawable.offline);
								} else if (node.getState() == 1)
								{
									map.put("img", R.drawable.online);
								} else if (node.getState() == 2)
								{
									map.put("img", null);
								}
							}
							data.add(map);
						}
						// Only img and name are bound to views; type, state and id stay in the map
						// for the click handler.
						SimpleAdapter adapter = new SimpleAdapter(DeviceActivity.this, data, R.layout.ltdevice, new String[] { "img", "name", }, new int[] { R.id.img, R.id.name, });
						list.setAdapter(adapter);

						// 绑定选择项目事件监听
						list.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								// The item at a position is the HashMap built for that node above,
								// so type and state are cast back to Integer.
								HashMap<String, Object> map = (HashMap<String, Object>) list.getItemAtPosition(position);
								int type = (Integer) map.get("type");
								int state = (Integer) map.get("state");
								// Type 1 always opens its channels, while type 2 opens only when
								// state is 1 and shows a toast when state is 0. Other types and
								// states do nothing; for example, type 2 with state 2 gives no
								// response.
								if (type == 1)
								{
									Intent intent2 = new Intent(DeviceActivity.this, ChannelActivity.class);
									intent2.putExtra("id", String.valueOf(map.get("id")));
									intent2.putExtra("channelName", (String) map.get("name"));
									DeviceActivity.this.startActivity(intent2);
									DeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
								} else
								{
									if (type == 2)
									{
										if (state == 1)
										{
											Intent intent2 = new Intent(DeviceActivity.this, ChannelActivity.class);
											intent2.putExtra("id", String.valueOf(map.get("id")));
											intent2.putExtra("channelName", (String) map.get("name"));
											DeviceActivity.this.startActivity(intent2);
											DeviceActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
										} else if (state == 0)
										{
											MyToast.show("设备不在线！", DeviceActivity.this);
										}
									}
								}
							}
						});
					} else
					{
						// A null node list is handled the same way as message 1, a lost
						// connection.
						controller.logout();
						alert = new AlertDialog.Builder(DeviceActivity.this);
						alert.setMessage("与中心连接异常断开，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								DeviceActivity.this.setResult(RESULT_OK);
								Intent intent = new Intent(DeviceActivity.this, LoginActivity.class);
								startActivity(intent);
							}
						}).setCancelable(false).show();
					}
					break;
				//服务时间已到
				case 100:
					if (progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					// Besides logging out, this case also calls UserWorkStop, which case 1 and
					// case 2 do not.
					controller.logout();
					controller.UserWorkStop();
					alert = new AlertDialog.Builder(DeviceActivity.this);
					alert.setMessage("为您提供的服务时间已到，请联系服务商！").setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// -1 is the value of RESULT_OK, so all four dialogs set the same
							// result.
							DeviceActivity.this.setResult(-1);
							Intent intent = new Intent(DeviceActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}).setCancelable(false).show();
					break;

				// Sent for user message type 6; it takes the same steps as case 100 with a
				// different message.
				case 101:
					if (progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					controller.logout();
					controller.UserWorkStop();
					alert = new AlertDialog.Builder(DeviceActivity.this);
					alert.setMessage("登录失败，该账号已经被其他机器绑定!").setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							DeviceActivity.this.setResult(-1);
							Intent intent = new Intent(DeviceActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}).setCancelable(false).show();
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}

		};
		loginListener = new LoginListener()
		{
			public void onLoginStatus(int kstatus)
			{
				// A message is posted only if the calling thread is not interrupted. Only status
				// LOGIN_LOST is acted on.
				if (Thread.currentThread().isInterrupted() == false)
				{
					if (kstatus == KaerController.LOGIN_LOST)
					{
						Message msg = new Message();
						msg.what = 1;
						post(handler, msg);
					}
				}
			}
		};
		// Maps user message type 5 to what 100 and type 6 to what 101; any other type is ignored.
		userlisten = new UserMsgListener()
		{
			public void onUserMsg(int type, int parameter)
			{
				if (Thread.currentThread().isInterrupted() == false)
				{
					if (type == 5)
					{
						Message msg = new Message();
						msg.what = 100;
						handler.sendMessage(msg);
					}
					if (type == 6)
					{
						Message msg = new Message();
						msg.what = 101;
						handler.sendMessage(msg);
					}
				}
			}
		};
		// Registered before the layout and the dialog exist. The handler was created on the main
		// thread here, so its handleMessage runs only after onCreate returns, when those views are
		// in place.
		controller.registerLoginListener(loginListener);
		controller.registerUserListener(userlisten);
		setContentView(R.layout.lvdevice);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("状态");
		progressDialog.setIcon(R.drawable.tip);
		// 通过setMessage()方法就可以设置内容
		progressDialog.setMessage("请求设备列表，请稍候！");
		// 分别有两种style，即STYLE_SPINNER与STYLE_HORIZONTAL，
		// 其中STYLE_SPINNER即是圆圈的形式，而STYLE_HORIZONTAL则是进度条的形式
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		// Because it cannot be cancelled, the list stays covered until case 2, 100 or 101
		// dismisses the dialog.
		progressDialog.setCancelable(false);
		progressDialog.show();

		InitViews();
		// getNodes(null) runs off the main thread. Its result is stored in nodes before message 2
		// is posted, and handleMessage reads that field rather than the message.
		Thread nodeThread = new Thread()
		{
			public void run()
			{
				nodes = controller.getNodes(null);
				Message msg = new Message();
				msg.what = 2;
				post(handler, msg);
			}
		};
		nodeThread.start();
	}

	/**
	 * The first press of back logs out and finishes with the slide-right animation; repeats from a
	 * held key only reach super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			controller.logout();
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Drops references and empties nodes. The listeners stay registered with the controller until
	 * the next screen registers its own, and what they or the loader thread post is dropped.
	 */
	public void onDestroy()
	{
		// Dismissed while the reference still exists, since the reference is set to null a few
		// lines below.
		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		loginListener = null;
		userlisten = null;
		handler = null;
		controller = null;
		list.destroyDrawingCache();
		list = null;
		ed_findName = null;
		progressDialog = null;
		if (nodes != null)
		{
			nodes.clear();
			nodes = null;
		}
		super.onDestroy();
	}
}
