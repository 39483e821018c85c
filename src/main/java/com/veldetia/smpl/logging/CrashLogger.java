package com.veldetia.smpl.logging;

import android.content.Context;
import android.util.Log;

import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.startup.AppStartupInitializer;
import com.veldetia.smpl.support.LogFiles;


/**
 * Crash handler: writes each uncaught exception to a log file in the log folder, sets the crash
 * flag (read at the next start, which uploads the logs at once) and hands the exception on to
 * the handler it replaced.
 */
public final class CrashLogger implements Thread.UncaughtExceptionHandler {

    private static volatile CrashLogger instance;

    public final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashLogger(Context context) {
        this.context = context.getApplicationContext();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static CrashLogger getInstance(Context context) {
        CrashLogger localInstance = instance;
        if (localInstance == null) {
            synchronized (CrashLogger.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CrashLogger(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Stored as 1 or 0 under the key MainApplication reads.
     */
    public void setCrashFlag(boolean crashed) {
        DatabaseHelper.getInstance(context).putValue("com.veldetia.smpl.Logging.CRASH_KEY", crashed ? "1" : "0");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogFiles.write(AppStartupInitializer.getInstance(context).logDir,
                "Thread: " + thread.getName() + "\n" + Log.getStackTraceString(ex));
        try {
            setCrashFlag(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
