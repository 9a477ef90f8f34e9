package cn.cyrelio.mobilevideo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Shared base for the app's activities; onCreate only defers to Activity, and post hands worker
 * threads' messages to a screen's handler.
 */
public class BaseActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Sends msg to handler, the screen's handler field as read once by the caller. onDestroy
	 * clears that field, so nothing is sent for a screen that is gone, and false is returned.
	 */
	static boolean post(Handler handler, Message msg) {
		return handler != null && handler.sendMessage(msg);
	}

}
