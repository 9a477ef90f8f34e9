/*
 * Gives the screen tests shared steps: start the app from its launch intent, fill and press the
 * login form, follow each started activity, and wait for lists, toasts and dialogs by idling the
 * main looper. signIn sets a flag that teardown reads, so a test that signed in is logged out and
 * its video stopped afterwards. The saved default exception handler is always restored. Tests that
 * start LoginActivity themselves and want crashes recorded must call recordCrashes after it, since
 * LoginActivity's onCreate installs CrashHandler.
 */
package cn.cyrelio.mobilevideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.cyrelio.mobilevideo.core.KaerController;

import com.example.kemobilevideo.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app's screens as a user would: the main looper is idled while the app's own threads
 * talk to the stand-in. LoginActivity installs CrashHandler, which ends the process, so the JVM's
 * default handler is put back after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	/**
	 * Read when the test instance is built, before any test body runs, so it is the handler in
	 * place before CrashHandler.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	private boolean signedIn;

	/** What the app's threads threw, once recordCrashes has replaced CrashHandler. */
	final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());

	/** Keeps the app's uncaught exceptions instead of letting CrashHandler end the process. */
	void recordCrashes()
	{
		// Replaces whatever handler is current; if called before LoginActivity is created,
		// CrashHandler would replace it again.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	@After
	public void logoutAndRestoreHandler()
	{
		// Only signIn sets this; tests that log in another way log out themselves.
		if (signedIn)
		{
			KaerController.getInstance().stopRealTimeVideo();
			KaerController.getInstance().logout();
		}
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	/** Idles the main looper until condition holds or timeoutMs passes; returns the condition. */
	static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			// Each pass runs 20 ms of main-looper work before checking, so the condition is always
			// tried at least once, even with a zero timeout.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
			{
				return true;
			}
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			// The real sleep gives the app's own threads time to run between passes; the timeout
			// is wall-clock time, not looper time.
			Thread.sleep(20);
		}
	}

	static boolean awaitToast(String text, long timeoutMs) throws InterruptedException
	{
		return idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), timeoutMs);
	}

	/**
	 * A refused login shows its toast before it closes its connection; a user reading the toast
	 * gives it that time before trying again.
	 */
	static void awaitRefusedLoginClosed() throws InterruptedException
	{
		((Thread) ReflectionHelpers.getField(KaerController.getInstance(), "loginThread")).join(10000);
	}

	static LoginActivity startFromLauncher()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void clickLogin(LoginActivity login, String user, String password)
	{
		type(login, R.id.center_et, "127.0.0.1");
		type(login, R.id.username_et, user);
		type(login, R.id.password_et, password);
		login.findViewById(R.id.login_rty).performClick();
	}

	/** Builds the screen that from started last, as the system would. */
	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> screen) throws InterruptedException
	{
		// Peeking leaves the intent in place; getNextStartedActivity then takes it off, so each
		// call consumes one started activity.
		assertTrue("no " + screen.getSimpleName() + " started",
				idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	static <T extends Activity> T follow(Activity from, Class<T> screen) throws InterruptedException
	{
		return start(from, screen).get();
	}

	/** Signs in from the launcher and waits for DeviceActivity's list. */
	DeviceActivity signIn(String user, String password) throws InterruptedException
	{
		LoginActivity login = startFromLauncher();
		clickLogin(login, user, password);
		// Set before following, so teardown logs out even when the device list never comes.
		signedIn = true;
		DeviceActivity devices = follow(login, DeviceActivity.class);
		assertTrue("no device list", idleUntil(() -> list(devices).getAdapter() != null, 10000));
		return devices;
	}

	/** Signs in, opens the online device and taps its first channel. */
	ActivityController<PlayActivity> playFirstChannel() throws InterruptedException
	{
		// Row 1 of the device list is the online device, whose first row is a channel.
		ChannelActivity device = open(signIn("admin", "123456"), 1);
		click(list(device), 0);
		return start(device, PlayActivity.class);
	}

	static ListView list(Activity screen)
	{
		return (ListView) screen.findViewById(R.id.lv_device);
	}

	static View row(ListView list, int position)
	{
		// A null convertView makes the adapter build a fresh row, so the row shows the adapter's
		// current data.
		return list.getAdapter().getView(position, null, list);
	}

	static void click(ListView list, int position)
	{
		// The position is also passed as the row id.
		list.performItemClick(row(list, position), position, position);
	}

	/** Opens the row's next level and waits for its list. */
	static ChannelActivity open(Activity from, int position) throws InterruptedException
	{
		click(list(from), position);
		ChannelActivity channels = follow(from, ChannelActivity.class);
		assertTrue(idleUntil(() -> list(channels).getAdapter() != null, 10000));
		return channels;
	}

	static AlertDialog awaitDialog(String message, long timeoutMs) throws InterruptedException
	{
		// The latest dialog must exist and carry exactly this message; an earlier dialog with
		// other text keeps the wait going.
		assertTrue("no dialog: " + message, idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), timeoutMs));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
