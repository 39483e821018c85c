/*
 * Entry screen that starts background data work, turns an optional deep link into an action
 * keyword, then opens one next screen and finishes itself. The link counts only for a VIEW intent
 * whose host equals the link_intercept_domain string. Its keyword can set the share or settings
 * flag, or queue a full sync. Routing then checks, in order: registration, restriction and the
 * tutorial, and only after those the link flags.
 */
package com.veldetia.smpl.boot;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.DataSensorService;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;
import com.veldetia.smpl.menu.SelfCareActivity;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.menu.ShareActivity;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.registration.IntroActivity;
import com.veldetia.smpl.registration.RegistrationManager;
import com.veldetia.smpl.registration.ShowcaseActivity;

import lk.digimore.fwd.smpl.R;

/**
 * Splash screen and background jobs starter simultaneously
 */
public class SplashActivity extends AppCompatActivity
{
    /**
     * Set from the link keyword in onCreate and read only by the routing chain at its end.
     */
    private boolean openShareOnStart = false;
    private boolean openSettingsOnStart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On API 26 (Android O) and later the quick buy check is scheduled as a job; older
        // versions start DataSensorService directly instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            QuickBuyCheckJob.schedule();
        }
        else
        {
            Intent dataService = new Intent(this, DataSensorService.class);
            startService(dataService);
        }

        // The return values are discarded, so only what getInstance does on its first call matters
        // here.
        RegistrationManager.getInstance(this);
        PacketManager.getInstance(this);

        Intent intent = getIntent();
        // Matches no switch case, so a missing or unrecognised link falls through to normal
        // routing; action is never null, which the string switch needs.
        String action = "com.veldetia.smpl.util.UIHelper.UNSET";

        if (intent != null)
        {
            final String intentAction = intent.getAction();
            final Uri intentData = intent.getData();

            if (Intent.ACTION_VIEW.equals(intentAction) && intentData != null)
            {
                final String domain = getApplicationContext().getString(R.string.link_intercept_domain);
                final String intentHost = intentData.getHost();
                final String path = intentData.getEncodedPath();

                if (intentHost != null && domain.equals(intentHost) && path != null && path.contains("/"))
                {
                    // The encoded path /s/abc/quota splits into an empty string, s, abc and quota,
                    // so index 3 gives quota; /quota splits into an empty string and quota, so
                    // index 1 gives quota. /s/abc has only three parts and matches neither branch,
                    // so the default stays.
                    final String[] pathData = path.split("/");

                    if (pathData.length >= 4 && "s".equals(pathData[1]))
                    {
                        action = pathData[3];
                    }
                    else if (pathData.length >= 2 && !"s".equals(pathData[1]))
                    {
                        action = pathData[1];
                    }
                }
            }
        }

        switch (action)
        {
            case "unregister":
            {
                // A link can come from any page or app: settings asks the user to confirm first.
                openSettingsOnStart = true;
            }
            break;

            case "quota":
            {
                // This case is reached only when intent was non-null, because action changes only
                // inside that check; the sync is queued only when the intent has the browsable
                // category.
                if (intent.hasCategory(Intent.CATEGORY_BROWSABLE))
                {
                    ClientNetworkJob.enqueueWithBackoff("com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC");
                }
            }
            break;

            case "31423":
            {
                openShareOnStart = true;
            }
            break;
        }

        // Link flags take effect only for a registered, unrestricted user who has finished the
        // tutorial; share wins when both flags are set.
        if (!AccountManager.getInstance(this).isRegistered())
        {
            startActivity(new Intent(this, IntroActivity.class));
        }
        else if (AccountManager.getInstance(this).isRestricted())
        {
            startActivity(new Intent(this, SelfCareActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        else if (!AccountManager.getInstance(this).isTutorialDone())
        {
            startActivity(new Intent(this, ShowcaseActivity.class));
        }
        else if (openShareOnStart)
        {
            openShareOnStart = false;
            startActivity(new Intent(this, ShareActivity.class));
        }
        else if (openSettingsOnStart)
        {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        else
        {
            startActivity(new Intent(this, MainActivity.class));
        }

        // The splash finishes right after starting the next screen, so back navigation does not
        // return to it.
        finish();
    }
}
