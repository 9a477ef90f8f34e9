/*
 * Gives an activity that calls finish in its own onCreate, so starting it shows no screen.
 */
package cn.cyrelio.mobilevideo.activity;

import android.os.Bundle;

/**
 * Started by CrashHandler after a crash; it shows nothing and finishes at once.
 */
public class HideActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
