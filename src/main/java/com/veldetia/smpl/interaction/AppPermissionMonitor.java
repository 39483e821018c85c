package com.veldetia.smpl.interaction;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.veldetia.smpl.event.DeviceEvent;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton that tracks the usage-stats and overlay app-ops for this package and posts a
 * DeviceEvent when one changes.
 */
public class AppPermissionMonitor {
  private static volatile AppPermissionMonitor instance;

  /**
   * Look-back window for getForegroundPackage: 60 * 1000 = 60000 ms, one minute.
   */
  private final int windowMs = 60 * 1000;
  private String lastForegroundPackage = "";

  public final Context context;
  private String packageName = "";

  private volatile boolean usageStatsEnabled = false;
  private volatile boolean overlayEnabled = false;

  private UsageStatsManager usageStatsManager;
  private AppOpsManager appOpsManager;
  private AppOpsManager.OnOpChangedListener opChangedListener;

  private AppPermissionMonitor(Context context) {
    this.context = context.getApplicationContext();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      packageName = this.context.getPackageName();
      usageStatsManager = (UsageStatsManager)this.context.getSystemService(Context.USAGE_STATS_SERVICE);
      appOpsManager = (AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE);

      usageStatsEnabled = isOpAllowed(AppOpsManager.OPSTR_GET_USAGE_STATS, packageName);
      if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        overlayEnabled = isOpAllowed(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, packageName);
      }

      // The listener compares the new mode with the cached flag, so repeated callbacks with no
      // real change post nothing.
      opChangedListener = new AppOpsManager.OnOpChangedListener() {
          @TargetApi(Build.VERSION_CODES.LOLLIPOP)
          @Override
          public final void onOpChanged(String op, String packageName) {
            // Callbacks for other packages are ignored.
            if (!AppPermissionMonitor.this.packageName.equals(packageName)) {
              return;
            }

            switch (op) {
              case AppOpsManager.OPSTR_GET_USAGE_STATS: {
                boolean enabled = isOpAllowed(op, packageName);

                if (usageStatsEnabled != enabled) {
                  usageStatsEnabled = enabled;

                  if (usageStatsEnabled) {
                    // Gaining either permission starts QuickBuyCheckJob at once, before the
                    // enabled event is posted.
                    QuickBuyCheckJob.runNow();
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.APP_USAGE_ENABLED));
                  }
                  else {
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.APP_USAGE_DISABLED));
                  }
                }

                break;
              }

              case AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW: {
                boolean enabled = isOpAllowed(op, packageName);

                if (overlayEnabled != enabled) {
                  overlayEnabled = enabled;

                  if (overlayEnabled) {
                    QuickBuyCheckJob.runNow();
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.DRAW_OVER_OTHER_APPS_ENABLED));
                  }
                  else {
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.DRAW_OVER_OTHER_APPS_DISABLED));
                  }
                }

                break;
              }
            }
          }
      };

      // Only the usage-stats op is watched, so the overlay case fires only if the platform reports
      // it under this registration; a failure clears the listener and leaves the flags at their
      // initial values.
      try {
        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, packageName, opChangedListener);
      }
      catch (Exception e) {
        opChangedListener = null;
      }
    }
  }

  public static AppPermissionMonitor getInstance(Context context) {
    AppPermissionMonitor localRef = instance;

    if (localRef == null) {
      synchronized (AppPermissionMonitor.class) {
        localRef = instance;

        if (localRef == null) {
          instance = localRef = new AppPermissionMonitor(context);
        }
      }
    }

    return localRef;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public final boolean isUsageStatsEnabled() {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? false : usageStatsEnabled;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public final String getForegroundPackage() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return "";
    }

    UsageEvents events = usageStatsManager.queryEvents(System.currentTimeMillis() - windowMs, System.currentTimeMillis());

    long timeStamp = -1;
    UsageEvents.Event event = new UsageEvents.Event();

    while (events.hasNextEvent() && events.getNextEvent(event)) {
      if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getTimeStamp() > timeStamp) {
        lastForegroundPackage = event.getPackageName() != null ? event.getPackageName() : "";
        timeStamp = event.getTimeStamp();
      }
    }

    return lastForegroundPackage;
  }

  /**
   * Null or empty op or package is reported as not allowed instead of being passed to
   * AppOpsManager.
   */
  public final boolean isOpAllowed(String op, String packageName) {
    if (op == null || packageName == null || op.equals("") || packageName.equals("")) {
      return false;
    }

    return appOpsManager.checkOpNoThrow(op, android.os.Process.myUid(), packageName) == AppOpsManager.MODE_ALLOWED;
  }
}
