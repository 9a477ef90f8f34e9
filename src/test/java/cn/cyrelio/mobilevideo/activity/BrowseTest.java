/*
 * Walks the signed-in screens against a running StandIn: login with wrong and right passwords, the
 * root list and its icons, opening a directory, an online device and an offline one, searching,
 * arming and disarming a zone, and the ways back to LoginActivity. Rows are read through the
 * adapter, and icons are compared by resource id. Each test opens its StandIn in
 * try-with-resources, so it is closed when the block ends; the lost-connection test relies on that
 * close to cut the center off.
 */
package cn.cyrelio.mobilevideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyrelio.mobilevideo.core.KaerController;

import com.example.kemobilevideo.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class BrowseTest extends AppTestCase
{
	static String name(ListView list, int position)
	{
		return ((TextView) row(list, position).findViewById(R.id.name)).getText().toString();
	}

	static int icon(ListView list, int position)
	{
		ImageView img = (ImageView) row(list, position).findViewById(R.id.img);
		// Reads the ImageView's private resource field by reflection, which holds the id last
		// given to setImageResource.
		return (Integer) ReflectionHelpers.getField(img, "mResource");
	}

	/** The dialog's button starts LoginActivity. */
	static void confirmBackToLogin(Activity screen, AlertDialog dialog) throws InterruptedException
	{
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		follow(screen, LoginActivity.class);
	}

	@Test
	public void signInWithRightAndWrongPassword() throws Exception
	{
		try (StandIn standIn = new StandIn())
		{
			LoginActivity login = startFromLauncher();
			clickLogin(login, "admin", "wrong");
			assertTrue(awaitToast("用户名或密码错误！", 10000));
			awaitRefusedLoginClosed();
			assertNull(shadowOf(login).getNextStartedActivity());
			assertFalse(login.isFinishing());

			signIn("admin", "123456");
			// Counts StandIn lines with exactly this text; one means the wrong password never
			// produced it and the second login produced it once.
			assertEquals(1, standIn.lines("LOGIN user=admin result=13").size());
		}
	}

	@Test
	public void deviceListShowsRootNodesWithIcons() throws Exception
	{
		try (StandIn standIn = new StandIn())
		{
			ListView list = list(signIn("admin", "123456"));
			// Three root rows: a directory, an online device and an offline device, told apart by
			// their icons.
			assertEquals(3, list.getAdapter().getCount());
			assertEquals("总部", name(list, 0));
			assertEquals(R.drawable.home, icon(list, 0));
			assertEquals("仓库设备", name(list, 1));
			assertEquals(R.drawable.online, icon(list, 1));
			assertEquals("离线设备", name(list, 2));
			assertEquals(R.drawable.offline, icon(list, 2));
		}
	}

	@Test
	public void deviceListRotatedWhileLoadingComesUpAgain() throws Exception
	{
		// a slow center leaves the list loading while the screen turns
		try (StandIn standIn = new StandIn("--delay", "300"))
		{
			LoginActivity login = startFromLauncher();
			// Recorded only after startFromLauncher, because LoginActivity's onCreate installs
			// CrashHandler over any earlier handler.
			recordCrashes();
			clickLogin(login, "admin", "123456");
			ActivityController<DeviceActivity> devices = start(login, DeviceActivity.class);
			// Recreated while the delayed node list is still on its way.
			devices.recreate();
			assertTrue(idleUntil(() -> list(devices.get()).getAdapter() != null, 10000));
			assertEquals(3, list(devices.get()).getAdapter().getCount());
			assertTrue(standIn.awaitLine("NODES sent", 2000));
			// Gives the answer sent to the first screen time to arrive, so a crash from it would
			// be recorded before the check.
			Thread.sleep(300);
			assertEquals("[]", crashes.toString());
			// turned again once loaded, the screen asks for the list again and shows each device once
			devices.recreate();
			assertTrue(idleUntil(() -> list(devices.get()).getAdapter() != null, 10000));
			assertEquals(3, list(devices.get()).getAdapter().getCount());
			// signIn was not used, so teardown will not log out; the test does it here.
			KaerController.getInstance().logout();
		}
	}

	@Test
	public void browseDirectoryDeviceAndOfflineDevice() throws Exception
	{
		try (StandIn standIn = new StandIn())
		{
			DeviceActivity devices = signIn("admin", "123456");

			// Row 0 is the directory; it opens a ChannelActivity listing its one child.
			ListView children = list(open(devices, 0));
			assertEquals(1, children.getAdapter().getCount());
			assertEquals("大门摄像机", name(children, 0));
			assertEquals(R.drawable.online, icon(children, 0));

			ChannelActivity device = open(devices, 1);
			assertEquals("仓库设备", ((TextView) device.findViewById(R.id.textView_myName)).getText().toString());
			ListView channels = list(device);
			// Six rows mixing channels and zones: rows 0 and 1 are channels, row 2 is the first
			// zone.
			assertEquals(6, channels.getAdapter().getCount());
			assertEquals("仓库通道1", name(channels, 0));
			assertEquals(R.drawable.channel, icon(channels, 1));
			assertEquals("防区1", name(channels, 2));
			assertEquals(R.drawable.chefang, icon(channels, 2));
			assertEquals(R.drawable.chefang, icon(channels, 5));

			click(list(devices), 2);
			assertTrue(awaitToast("设备不在线！", 1000));
			assertNull(shadowOf(devices).getNextStartedActivity());
		}
	}

	@Test
	public void searchByNamePartAndEmptySearch() throws Exception
	{
		try (StandIn standIn = new StandIn())
		{
			DeviceActivity devices = signIn("admin", "123456");
			devices.findViewById(R.id.btn_findDevice).performClick();
			assertTrue(awaitToast("请输入设备名称", 1000));
			assertNull(shadowOf(devices).getNextStartedActivity());

			// "设备" is part of both device names and not of the directory's, so exactly the two
			// devices are found.
			type(devices, R.id.editText_needFindDeviceName, "设备");
			devices.findViewById(R.id.btn_findDevice).performClick();
			ChannelActivity found = follow(devices, ChannelActivity.class);
			assertTrue(idleUntil(() -> list(found).getAdapter() != null, 10000));
			ListView list = list(found);
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("仓库设备", name(list, 0));
			assertEquals(R.drawable.online, icon(list, 0));
			assertEquals("离线设备", name(list, 1));
			assertEquals(R.drawable.offline, icon(list, 1));
		}
	}

	@Test
	public void zoneTapArmsThenDisarms() throws Exception
	{
		try (StandIn standIn = new StandIn())
		{
			ListView zones = list(open(signIn("admin", "123456"), 1));
			// Row 3 is a zone; each tap flips it, so two taps arm and then disarm.
			click(zones, 3);
			assertTrue(awaitToast("布防成功！", 1000));
			assertEquals(R.drawable.bufang, icon(zones, 3));
			// Arming changes only the second of the four flags sent for the device.
			assertTrue(standIn.awaitLine("ZONE vid=2000 flags=0,1,0,0", 1000));

			click(zones, 3);
			assertTrue(awaitToast("撤防成功！", 1000));
			assertEquals(R.drawable.chefang, icon(zones, 3));
			assertTrue(standIn.awaitLine("ZONE vid=2000 flags=0,0,0,0", 1000));
		}
	}

	@Test
	public void lostCenterConnectionLeadsBackToLogin() throws Exception
	{
		DeviceActivity devices;
		// Declared outside the try because the dialog is awaited after the StandIn is closed.
		try (StandIn standIn = new StandIn())
		{
			devices = signIn("admin", "123456");
		}
		confirmBackToLogin(devices, awaitDialog("与中心连接异常断开，请重新登录！", 15000));
	}

	@Test
	public void serviceExpiryLogsOutAndLeadsBackToLogin() throws Exception
	{
		// cases[i] are the StandIn options whose dialog text is messages[i]; each round starts a
		// new StandIn and signs in again.
		String[][] cases = { { "--user-server" }, { "--user-server", "--bind" } };
		String[] messages = { "为您提供的服务时间已到，请联系服务商！", "登录失败，该账号已经被其他机器绑定!" };
		for (int i = 0; i < cases.length; i++)
		{
			try (StandIn standIn = new StandIn(cases[i]))
			{
				DeviceActivity devices = signIn("admin", "123456");
				AlertDialog dialog = awaitDialog(messages[i], 15000);
				assertTrue(standIn.awaitLine("CENTER closed", 2000));
				confirmBackToLogin(devices, dialog);
			}
		}
	}

	@Test
	public void backOnDeviceListLogsOut() throws Exception
	{
		try (StandIn standIn = new StandIn())
		{
			DeviceActivity devices = signIn("admin", "123456");
			// Back is sent straight to onKeyDown; the list screen finishes and its center
			// connection is closed.
			devices.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(devices.isFinishing());
			assertTrue(standIn.awaitLine("CENTER closed", 2000));
		}
	}
}
