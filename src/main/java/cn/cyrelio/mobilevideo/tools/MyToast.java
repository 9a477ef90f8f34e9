/*
 * Shows a text as a short Toast on the given context in one call.
 */
package cn.cyrelio.mobilevideo.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message as a Toast.
 */
public class MyToast
{
	public static void show(String text, Context context)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
