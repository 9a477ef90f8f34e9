/*
 * Checks the login screen alone, with no StandIn running: an empty field is refused before any
 * dialog, and a login with nothing listening ends in the no-response toast.
 */
package cn.cyrelio.mobilevideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase
{
	@Test
	public void emptyFieldToastsAndSendsNothing()
	{
		LoginActivity login = startFromLauncher();
		// "  " trims to an empty user name; the center is filled, so the user-name check is the
		// first to fail.
		clickLogin(login, "  ", "secret");
		assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loginWhileNothingListensEndsInNoResponse() throws Exception
	{
		LoginActivity login = startFromLauncher();
		clickLogin(login, "admin", "123456");
		assertTrue(awaitToast("连接中心服务器失败，请检查网络！", 10000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
