/*
 * Checks that the traffic upload job writes per-app mobile traffic to a log file, and that a later
 * log upload sends that file and deletes it. Setup registers an account on the backend from
 * withBackend. It allows usage-stats access through the app-ops shadow and installs one INTERNET
 * app under uid 10124 with 5000 mobile bytes. The test runs the "upload_traffic_logs" jobs and
 * reads the single log file. It then runs the client network jobs with standard output captured.
 */
package com.veldetia.smpl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;

import com.veldetia.smpl.BackgroundApp;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.startup.AppStartupInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {BackgroundApp.StatsManager.class, BackgroundApp.Stats.class})
public class TrafficUploadJobTest {

    private static final String MSISDN = "94770000104";
    private BackgroundApp bg;

    @Before
    public void setUp() throws Exception {
        bg = new BackgroundApp().withBackend();
        bg.register(MSISDN);
        // Usage access is an app-op rather than a runtime permission, so it is allowed on the
        // AppOpsManager shadow for this process's uid and package.
        shadowOf(bg.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), bg.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The uid passed here is the same one mobileBytes charges, which is how the 5000 bytes end
        // up under "com.chat".
        bg.install("com.chat", 10124, Manifest.permission.INTERNET);
        bg.mobileBytes(10124, 5000L);
    }

    @After
    public void tearDown() {
        bg.stop();
    }

    @Test
    public void trafficOfInternetAppsGoesOutWithTheLogUpload() throws Exception {
        TrafficUploadJob.scheduleUpload(TimeUnit.HOURS.toMillis(1));
        bg.runJobs("upload_traffic_logs");
        final File[] logs = AppStartupInitializer.getInstance(bg.app).logDir.listFiles();
        // Exactly one file is expected: the traffic log written by the job just run.
        assertEquals(1, logs.length);
        // The byte count appears as the string "5000" under network "mobile", matching the figure
        // given in setup.
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()))
                .contains("\"packageName\":\"com.chat\",\"network\":\"mobile\",\"usage\":\"5000\""));

        final PrintStream console = System.out;
        final ByteArrayOutputStream stubLog = new ByteArrayOutputStream();
        // The upload's outcome is read from what is printed, so standard output is redirected into
        // a buffer with autoflush on.
        System.setOut(new PrintStream(stubLog, true));
        try {
            ClientNetworkJob.enqueueWithBackoff("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");
            bg.runJobs(ClientNetworkJob.TAG);
        } finally {
            // Restoring in finally keeps System.out usable for later tests even when a job throws.
            System.setOut(console);
        }
        assertTrue(stubLog.toString().contains("log upload of " + MSISDN));
        // The same file object, read before the upload, must be gone afterwards.
        assertFalse(logs[0].exists());
    }
}
