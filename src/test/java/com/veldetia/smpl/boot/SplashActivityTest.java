/*
 * Checks where SplashActivity sends the user and what the application does on start. A new install
 * leads to the intro, and a saved registration with the tutorial done leads to the main screen. An
 * unregister link opens settings and queues no unregister request. The tests also check that
 * foreground tracking survives a second activity of the same class, and that the application's
 * onCreate queues a sync job. Each test starts from a new AccountManager instance.
 */
package com.veldetia.smpl.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evernote.android.job.JobManager;
import com.veldetia.smpl.BackgroundApp;
import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.MainApplication;
import com.veldetia.smpl.Singletons;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.registration.IntroActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void freshAccount() throws Exception {
        // Dropping the instance makes AccountManager.getInstance build a new one for this test's
        // application, so account state from an earlier test can't route the splash.
        Singletons.reset(AccountManager.class);
    }

    private String startedBySplash() {
        return startedBySplash(null);
    }

    /**
     * The splash must finish itself; the class name of the activity it started is what each test
     * compares.
     */
    private String startedBySplash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newInstallGoesToIntro() {
        assertEquals(IntroActivity.class.getName(), startedBySplash());
    }

    @Test
    public void registeredGoesToMain() {
        AccountManager account = AccountManager.getInstance(RuntimeEnvironment.getApplication());
        RegInfo regInfo = new RegInfo();
        regInfo.markTutorialDone();
        // Saved under the "regInfo" key as Gson JSON, so the splash finds an account whose
        // tutorial is done.
        account.saveValue("regInfo", account.gson.toJson(regInfo));
        assertEquals(MainActivity.class.getName(), startedBySplash());

        // an unregister link only opens settings, where the user confirms it
        assertEquals(SettingsActivity.class.getName(), startedBySplash(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/unregister"))));
        // Counts queued ClientNetworkJob requests whose type extra is TYPE_UNREG; zero means
        // opening the link did not start unregistering.
        assertEquals(0, BackgroundApp.queued("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG"));
    }

    @Test
    public void appStaysForegroundWhileASecondScreenOfTheSameClassShows() {
        final ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(Activity.class).setup();
        // Only the first of the two is stopped; the second is still started, so the app must stay
        // in the foreground.
        first.pause().stop();
        assertTrue(MainApplication.ForegroundTracker.isAppForeground(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void startSchedulesSync() throws Exception {
        // Dropping the JobManager instance lets onCreate set up jobs again as on a real start;
        // queued then counts TYPE_SYNC requests under the ClientNetworkJob tag.
        Singletons.reset(JobManager.class);
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(BackgroundApp.queued("com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC") > 0);
    }
}
