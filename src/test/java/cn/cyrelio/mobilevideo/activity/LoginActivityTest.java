package cn.cyrelio.mobilevideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.example.kemobilevideo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler()
	{
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	private LoginActivity startFromLauncher()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	private static void type(LoginActivity activity, String center, String user, String password)
	{
		((EditText) activity.findViewById(R.id.center_et)).setText(center);
		((EditText) activity.findViewById(R.id.username_et)).setText(user);
		((EditText) activity.findViewById(R.id.password_et)).setText(password);
	}

	@Test
	public void emptyFieldToastsAndSendsNothing()
	{
		LoginActivity activity = startFromLauncher();
		type(activity, "127.0.0.1", "  ", "secret");
		activity.findViewById(R.id.login_rty).performClick();
		assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginWithoutCenterEndsInNoResponse() throws Exception
	{
		LoginActivity activity = startFromLauncher();
		type(activity, "127.0.0.1", "admin", "123456");
		activity.findViewById(R.id.login_rty).performClick();
		String expected = "连接中心服务器失败，请检查网络！";
		for (int i = 0; i < 100 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++)
		{
			Thread.sleep(50);
			shadowOf(activity.getMainLooper()).idle();
		}
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
