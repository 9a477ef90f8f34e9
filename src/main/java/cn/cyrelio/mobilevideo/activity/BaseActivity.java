package cn.cyrelio.mobilevideo.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shared base for the app's activities; onCreate only defers to Activity.
 */
public class BaseActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
