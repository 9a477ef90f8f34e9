/*
 * Installs a process-wide handler for uncaught exceptions that, on any crash, writes a heap dump
 * to the app's files folder, shows a long toast from a helper thread, waits three seconds, starts
 * HideActivity with an "exit" extra of "error", and then kills the process. getInstance hands out
 * one shared instance, and init must be called with a Context before any crash, because
 * uncaughtException uses that Context for the dump path, the toast and the activity start.
 */
package cn.cyrelio.mobilevideo.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.cyrelio.mobilevideo.activity.HideActivity;

import java.io.File;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashHandler";

    /**
     * isOOM compares exact class names, so a subclass of OutOfMemoryError does not match.
     */
    private static final String OOM = "java.lang.OutOfMemoryError";
    
    /** Kept in the app's own files folder, where no other app can read the heap's contents. */
    private static final String HPROF_FILE_PATH = "data.hprof";
    private static CrashHandler sCrashHandler;
    private Context ctx;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (sCrashHandler == null) {
            sCrashHandler = new CrashHandler();
        }
        return sCrashHandler;
    }

    public void init(Context ctx) {
        this.ctx = ctx;
        // Replaces the default handler for every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    
    public static boolean isOOM(Throwable ex){
    	  Log.d(TAG, ">>>>>>>> " + ex.getClass().getName());
          return OOM.equals(ex.getClass().getName());
    }

    @Override  
    public void uncaughtException(Thread thread, Throwable ex) {
            try {
                // A failed dump is only logged, so the toast, restart and kill still happen.
                Debug.dumpHprofData(new File(ctx.getFilesDir(), HPROF_FILE_PATH).getPath());
                Log.d(TAG, ">>>>>>>>dumpHprofData() done");
            } catch (Exception e) {
            	Log.e(TAG, ">>>>>>>>couldn’t dump hprof", e);
            }
            // A Toast needs a Looper, so a fresh thread prepares one; its loop never returns and
            // ends only when the process is killed.
            new Thread() {  
                @Override  
                public void run() {  
                    Looper.prepare();  
                    Toast.makeText(ctx, " 提示：\n程序可用运行内存不足，\n请清理内存空间后重新启动！", Toast.LENGTH_LONG).show();  
                    Looper.loop();  
                }  
            }.start();
            try { 
				// Gives the toast three seconds on screen; an interrupt just shortens the wait.
				Thread.sleep(3000); 
			} catch (InterruptedException e) { 
			}
            Intent intentSwitch = new Intent();
            intentSwitch.setClass(ctx, HideActivity.class);
    		// NEW_TASK lets a non-Activity Context start the activity.
    		intentSwitch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intentSwitch.putExtra("exit", "error");
    		ctx.startActivity(intentSwitch);		
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
    }  
}
