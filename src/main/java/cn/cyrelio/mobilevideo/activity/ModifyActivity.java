/*
 * Lets the user change the login password. The entered old password is checked against the one
 * saved in the UserInfoNew preferences, and the two new entries must match. After that, the change
 * goes to KaerController.modifyPassword, and only a return of 0 saves the new password locally and
 * closes the screen. Like DeviceActivity, it registers a login listener that turns LOGIN_LOST into
 * message 1, which shows a dialog leading to LoginActivity.
 */
package cn.cyrelio.mobilevideo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.cyrelio.mobilevideo.core.KaerController;
import cn.cyrelio.mobilevideo.service.LoginListener;
import cn.cyrelio.mobilevideo.tools.MyToast;

import com.example.kemobilevideo.R;

public class ModifyActivity extends BaseActivity
{
	private Button btn_back;
	private Button btLogin;
	private EditText etSrcPass;
	private EditText etNewPass;
	private EditText etNewPass2;

	private SharedPreferences sp;
	private KaerController controller;
	private Handler handler;
	private LoginListener loginListener;

	/**
	 * Must run after setContentView(R.layout.modifypwd), because it looks up views in that layout;
	 * onCreate attaches the click listeners only after this.
	 */
	void InitViews()
	{
		btn_back = (Button) findViewById(R.id.button_backInModify);
		etSrcPass = (EditText) findViewById(R.id.editText_oldpwd);
		etNewPass = (EditText) findViewById(R.id.editText_newPwd1);
		etNewPass2 = (EditText) findViewById(R.id.editText_newPwd2);
		btLogin = (Button) findViewById(R.id.modifyok_rty);
	}

	/**
	 * This also runs right after onCreate, so the listener is registered twice then. Later resumes
	 * register it again after other screens have registered theirs.
	 */
	protected void onResume()
	{
		super.onResume();
		if (loginListener != null)
		{
			controller.registerLoginListener(loginListener);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		controller = KaerController.getInstance();
		handler = new Handler()
		{

			public void handleMessage(android.os.Message msg)
			{
				switch (msg.what)
				{
				case 1:
					// Posted by loginListener for status LOGIN_LOST. The dialog's button starts
					// LoginActivity without finishing this screen.
					controller.logout();
					AlertDialog.Builder alert = new AlertDialog.Builder(ModifyActivity.this);
					alert.setMessage("与中心连接异常断开，请重新登录！").setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							ModifyActivity.this.setResult(RESULT_OK);
							Intent intent = new Intent(ModifyActivity.this, LoginActivity.class);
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
				// As in DeviceActivity, only LOGIN_LOST is acted on, and only if the calling
				// thread is not interrupted.
				if (Thread.currentThread().isInterrupted() == false)
				{
					if (kstatus == KaerController.LOGIN_LOST)
					{
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				}
			}
		};
		controller.registerLoginListener(loginListener);
		setContentView(R.layout.modifypwd);
		InitViews();
		btLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String oldpassword = etSrcPass.getText().toString().trim();
				String newpassword = etNewPass.getText().toString().trim();
				// Only the old and first new fields are checked for emptiness here; the
				// confirmation field is compared later.
				if ("".equals(oldpassword))
				{
					MyToast.show("请输入原密码！", ModifyActivity.this);
				} else if ("".equals(newpassword))
				{
					MyToast.show("请输入新密码！", ModifyActivity.this);
				} else
				{
					sp = ModifyActivity.this.getSharedPreferences("UserInfoNew", Context.MODE_PRIVATE);
					// The saved password is the reference for the old-password check, not a server
					// reply, so a wrong entry is rejected without calling the controller.
					String strOldPass = sp.getString("password", "");
					if (!oldpassword.equals(strOldPass))
					{
						MyToast.show("原密码错误！", ModifyActivity.this);
					} else
					{
						sp.getString("username", "");
						// This is the same trimmed text as newpassword, read again from etNewPass.
						String NewPass1 = etNewPass.getText().toString().trim();
						String NewPass2 = etNewPass2.getText().toString().trim();
						if (!NewPass1.equals(NewPass2))
						{
							MyToast.show("密码确认有误！", ModifyActivity.this);
						} else
						{
							// A return of 0 is the only result treated as success; any other value
							// shows a failure toast and leaves the saved password unchanged.
							int iRet = controller.modifyPassword(oldpassword, newpassword);
							if (iRet == 0)
							{
								// Saving the new password means the next change on this device
								// checks the old password against it. commit writes synchronously
								// before the screen closes.
								sp.edit().putString("password", newpassword).commit();
								MyToast.show("修改成功！", ModifyActivity.this);
								ModifyActivity.this.finish();
								ModifyActivity.this.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
							} else
							{
								MyToast.show("修改失败！", ModifyActivity.this);
							}
						}
					}
				}
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlike DeviceActivity, leaving this screen does not log out; it returns to the
				// previous screen.
				ModifyActivity.this.finish();
				ModifyActivity.this.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press finishes the screen with the slide animation; repeats from a held
		// key only reach super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			finish();
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onDestroy()
	{
		loginListener = null;
		etSrcPass = null;
		etNewPass = null;
		etNewPass2 = null;
		sp = null;
		btLogin = null;
		btn_back = null;
		handler = null;
		controller = null;
		super.onDestroy();
	}
}
