/*
 * Checks that CrashLogger writes one log file for an uncaught exception. It also checks that the
 * next application start sets the value under the crash key to 0 and queues exactly one immediate
 * log upload.
 */
package com.veldetia.smpl.logging;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.evernote.android.job.JobManager;
import com.veldetia.smpl.BackgroundApp;
import com.veldetia.smpl.Singletons;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.startup.AppStartupInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {

    @Test
    public void crashIsLoggedAndUploadedAtNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStartupInitializer logs = AppStartupInitializer.getInstance(app);
        // Counting before the crash, rather than expecting a fixed number, lets earlier log files
        // exist.
        int before = logs.getLogFiles(false, false).size();
        CrashLogger.getInstance(app).uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertEquals(before + 1, logs.getLogFiles(false, false).size());

        // Clearing this request type's status first means the count checked at the end comes from
        // this start only.
        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW");
        // The JobManager singleton is dropped so that onCreate sets it up again, as on a fresh
        // process start.
        Singletons.reset(JobManager.class);
        app.onCreate();
        assertEquals(0, DatabaseHelper.getInstance(app).getIntValue("com.veldetia.smpl.Logging.CRASH_KEY", 0));
        assertEquals(1, BackgroundApp.queued("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW"));
    }
}
