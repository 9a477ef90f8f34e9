/*
 * Static wrappers over android.util.Log, each gated by FLAG. One-argument forms log under the
 * fixed tag KEY; two-argument forms use the simple class name of the tag object, so passing this
 * from MainActivity logs under "MainActivity", while passing a String logs under "String".
 */
package cn.cyrelio.mobilevideo.tools;

public class LogUtil {
	public final static boolean FLAG = true;
	private final static String KEY = "--Main--";
	
	public static void i(Object msg) {
		if(FLAG) {
			// A null msg throws NullPointerException here rather than logging.
			android.util.Log.i(KEY, msg.toString());
		}
	}
	
	public static void e(Object msg) {
		if(FLAG) {
			android.util.Log.e(KEY, msg.toString());
		}
	}
	
	public static void d(Object msg) {
		if(FLAG) {
			android.util.Log.d(KEY, msg.toString());
		}
	}
	
	public static void w(Object msg) {
		if(FLAG) {
			android.util.Log.w(KEY, msg.toString());
		}
	}
	
	public static void w(Object msg, Throwable tr) {
		if(FLAG) {
			android.util.Log.w(KEY, msg.toString(), tr);
		}
	}
	
	public static void i(Object tag, Object msg) {
		if(FLAG) {
			android.util.Log.i(tag.getClass().getSimpleName(), msg.toString());
		}
	}
	
	public static void e(Object tag, Object msg) {
		if(FLAG) {
			android.util.Log.e(tag.getClass().getSimpleName(), msg.toString());
		}
	}
	
	public static void d(Object tag, Object msg) {
		if(FLAG) {
			android.util.Log.d(tag.getClass().getSimpleName(), msg.toString());
		}
	}
	
	public static void w(Object tag, Object msg) {
		if(FLAG) {
			android.util.Log.w(tag.getClass().getSimpleName(), msg.toString());
		}
	}
}
