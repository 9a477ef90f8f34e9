/*
 * Signs the user in from a form: the click listener checks the three fields, shows a progress
 * dialog and asks the shared KaerController to log in with a listener. The controller reports a
 * status from its own thread; the listener wraps it in a Message, and the handler on the main
 * thread dismisses the dialog. On success the handler saves the fields and moves to
 * DeviceActivity; otherwise it shows a toast for that status. The fields are filled from the saved
 * preferences when the screen is built.
 */
package cn.cyrelio.mobilevideo.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.cyrelio.mobilevideo.core.KaerController;
import cn.cyrelio.mobilevideo.service.LoginListener;
import cn.cyrelio.mobilevideo.tools.CrashHandler;
import cn.cyrelio.mobilevideo.tools.MyToast;

import com.example.kemobilevideo.R;

/**
 * The start screen: signs in to the center server and opens DeviceActivity. The address, user,
 * password and the remember flag are kept in the "UserInfoNew" preferences.
 */
public class LoginActivity extends BaseActivity
{
	/** Port of the user server, which the app reaches on the center server's address. */
	public static final int USER_SERVER_PORT = 22617;

	private EditText et_center;
	private EditText et_username;
	private EditText et_password;
	private CheckBox cb_rmpwd;

	private SharedPreferences sp;
	private KaerController controller;
	private Handler handler;
	private LoginListener loginListener;
	private ProgressDialog progressDialog;

	private String address;
	private String username;
	private String password;

	/**
	 * Must run after setContentView, because every findViewById here would return null before the
	 * layout is set.
	 */
	void InitViews()
	{
		et_center = (EditText) findViewById(R.id.center_et);
		et_username = (EditText) findViewById(R.id.username_et);
		et_password = (EditText) findViewById(R.id.password_et);
		cb_rmpwd = (CheckBox) findViewById(R.id.cb_rmpwd);
		Button btn_login = (Button) findViewById(R.id.login_rty);
		btn_login.setOnClickListener(listener);
		// Focus starts on this view, so no input field takes focus when the screen opens.
		final TextView config_hidden = (TextView) findViewById(R.id.config_hidden_login);
		config_hidden.requestFocus();

		sp = getSharedPreferences("UserInfoNew", Context.MODE_PRIVATE);
		et_center.setText(sp.getString("center", ""));
		et_username.setText(sp.getString("username", ""));
		boolean remember = sp.getBoolean("rmpwd", false);
		cb_rmpwd.setChecked(remember);
		// The saved password is filled in only when the remember flag was saved as true; user and
		// center are always restored.
		if (remember)
		{
			et_password.setText(sp.getString("password", ""));
		}
	}

	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Values are trimmed, so a field of only spaces counts as empty: "  " as user name
			// gives the user-name toast.
			address = et_center.getText().toString().trim();
			username = et_username.getText().toString().trim();
			password = et_password.getText().toString().trim();
			// Checks run in the order center, user, password, and only the first empty one gets a
			// toast; nothing is sent until all three are filled.
			if ("".equals(address))
			{
				MyToast.show("请输入中心地址！", LoginActivity.this);
			} else if ("".equals(username))
			{
				MyToast.show("请输入用户名！", LoginActivity.this);
			} else if ("".equals(password))
			{
				MyToast.show("请输入密码！", LoginActivity.this);
			} else
			{
				progressDialog.show();
				// The listener is registered before login is called, so it is in place for the
				// status that login reports.
				controller.registerLoginListener(loginListener);
				controller.login(address, username, password);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Installed here, at the start screen, so CrashHandler is in place before any login thread
		// starts.
		CrashHandler.getInstance().init(getApplicationContext());
		controller = KaerController.getInstance();
		// Created on the main thread, so handleMessage runs there; the login thread only posts the
		// status as msg.what.
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// Any status ends the wait, so the dialog is dismissed before the status is looked
				// at.
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				switch (msg.what)
				{
				case KaerController.LOGIN_OK:
					// Fields are saved only after a successful login, so a failed attempt leaves
					// the last working values in place.
					sp.edit().putString("username", username).putString("password", password)
							.putString("center", address).putBoolean("rmpwd", cb_rmpwd.isChecked()).commit();
					// Uses the address just entered with the fixed USER_SERVER_PORT.
					controller.loginuserserver(address, USER_SERVER_PORT, username);
					Intent intent = new Intent(LoginActivity.this, DeviceActivity.class);
					LoginActivity.this.startActivity(intent);
					LoginActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				case KaerController.LOGIN_WRONG_USER_OR_PASSWD:
					MyToast.show("用户名或密码错误！", LoginActivity.this);
					break;
				case KaerController.LOGIN_USER_LOGGEDIN:
					MyToast.show("该用户已经登录！", LoginActivity.this);
					break;
				case KaerController.LOGIN_ACCOUNT_BOUND:
					MyToast.show("登录失败，该账号已经被其他机器绑定!", LoginActivity.this);
					break;
				case KaerController.LOGIN_NO_RESPONSE:
					MyToast.show("连接中心服务器失败，请检查网络！", LoginActivity.this);
					break;
				default:
					MyToast.show("登录失败，请重试！", LoginActivity.this);
					break;
				}
				super.handleMessage(msg);
			}
		};
		loginListener = new LoginListener()
		{
			public void onLoginStatus(int status)
			{
				Message msg = new Message();
				msg.what = status;
				handler.sendMessage(msg);
			}
		};
		setContentView(R.layout.main);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("状态");
		progressDialog.setIcon(R.drawable.tip);
		progressDialog.setMessage("正在登录，请稍候！");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		// Not cancelable, so the user cannot leave the wait; in this class only the handler's
		// dismiss closes it.
		progressDialog.setCancelable(false);
		InitViews();
	}
}
