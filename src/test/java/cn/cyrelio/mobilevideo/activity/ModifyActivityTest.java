/*
 * Tests the password change screen against the "UserInfoNew" preferences that LoginActivity
 * writes. A successful change is sent to the StandIn, stored as the new saved password and closes
 * the screen, after which only the new password signs in. Each failed check gives its own toast
 * and leaves the screen and the saved password as they were.
 */
package cn.cyrelio.mobilevideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.kemobilevideo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ModifyActivityTest extends AppTestCase
{
	static SharedPreferences userInfo()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfoNew", Context.MODE_PRIVATE);
	}

	static void change(ModifyActivity modify, String old, String new1, String new2)
	{
		type(modify, R.id.editText_oldpwd, old);
		type(modify, R.id.editText_newPwd1, new1);
		type(modify, R.id.editText_newPwd2, new2);
		modify.findViewById(R.id.modifyok_rty).performClick();
	}

	@Test
	public void changedPasswordSignsInAndOldOneIsRefused() throws Exception
	{
		try (StandIn standIn = new StandIn())
		{
			signIn("admin", "123456");
			// Built directly rather than reached through the menu, after signIn has saved the
			// current password.
			ModifyActivity modify = Robolectric.buildActivity(ModifyActivity.class).setup().get();
			// the stand-in takes the change only with the right old password; eight characters fill
			// a password field
			change(modify, "123456", "87654321", "87654321");
			assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
			assertTrue(modify.isFinishing());
			assertEquals("87654321", userInfo().getString("password", ""));
			assertTrue(standIn.awaitLine("PASSWORD user=admin changed=true", 1000));

			LoginActivity login = startFromLauncher();
			clickLogin(login, "admin", "123456");
			assertTrue(awaitToast("用户名或密码错误！", 10000));
			awaitRefusedLoginClosed();
			signIn("admin", "87654321");
		}
	}

	@Test
	public void checksStopTheChange()
	{
		// No StandIn runs here, so the old password is compared with this saved value: "111111"
		// fails against it.
		userInfo().edit().putString("password", "123456").commit();
		ModifyActivity modify = Robolectric.buildActivity(ModifyActivity.class).setup().get();
		// Each row is old, new, confirm and the expected toast; a new password of one space counts
		// as missing.
		String[][] cases = { { "", "654321", "654321", "请输入原密码！" }, { "123456", " ", "654321", "请输入新密码！" },
				{ "111111", "654321", "654321", "原密码错误！" }, { "123456", "654321", "654322", "密码确认有误！" } };
		for (String[] c : cases)
		{
			change(modify, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(modify.isFinishing());
		assertNull(shadowOf(modify).getNextStartedActivity());
		assertEquals("123456", userInfo().getString("password", ""));
	}
}
