/*
 * Builds a DeviceInfo snapshot from build constants, SIM slot counts, account and telephony
 * identifiers, a root check and the current Wi-Fi state. The root check runs up to three probes in
 * order, and each runs only if the ones before found nothing: build tags, known su file paths,
 * then running which su.
 */
package com.veldetia.smpl.support;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.SimManager;
import com.veldetia.smpl.pojo.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public final class DeviceInfoProvider {
  public static DeviceInfo collectDeviceInfo(Context context) {
    Context appContext = context.getApplicationContext();

    DeviceInfo deviceInfo = new DeviceInfo();
    deviceInfo.setModel(Build.MODEL);
    deviceInfo.setManufacturer(Build.MANUFACTURER);
    deviceInfo.setOsversion(String.valueOf(Build.VERSION.SDK_INT));
    deviceInfo.setOsrelease(Build.VERSION.RELEASE);

    SimManager simManager = SimManager.getInstance(appContext);
    // Stays "unknown" below API 22, where neither SIM count source is queried. A missing system
    // service passes -1 to describeTriState instead.
    String multisim = "unknown";
    // API 23 and up reads the phone slot count from TelephonyManager, and API 22 uses the maximum
    // count of active subscriptions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      TelephonyManager telephonyManager = (TelephonyManager) simManager
          .context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
      multisim = SimManager.describeTriState(telephonyManager != null ?
          telephonyManager.getPhoneCount() :
          -1);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      SubscriptionManager subscriptionManager = SubscriptionManager.from(simManager
          .context.getApplicationContext());
      multisim = SimManager.describeTriState(subscriptionManager != null ?
          subscriptionManager.getActiveSubscriptionInfoCountMax() :
          -1);
    }
    deviceInfo.setMultisim(multisim);

    deviceInfo.setUniqueid(AccountManager.getInstance(appContext).uniqueId);
    deviceInfo.setDeviceidhash(TelephonyHelper.getDeviceId(appContext));
    deviceInfo.setAndroididhash(TelephonyHelper.getAndroidId(appContext));
    deviceInfo.setSerialnumberhash(Build.SERIAL);
    deviceInfo.setIsrooted(isRooted());
    deviceInfo.setBuildsource("google_play");
    // Passes the caller's context, not appContext; isWifiConnected switches to the application
    // context itself.
    deviceInfo.setIsonwifi(NetworkUtils.isWifiConnected(context));

    return deviceInfo;
  }

  public static boolean isRooted() {
    // get from build info
    String buildTags = Build.TAGS;
    // A build signed with test keys counts as rooted, and the file system is not probed.
    boolean isRooted = buildTags != null && buildTags.contains("test-keys");

    if (!isRooted) {
      // check for known superuser files
      String[] paths = {
          "/system/app/Superuser.apk",
          "/sbin/su",
          "/system/bin/su",
          "/system/xbin/su",
          "/data/local/xbin/su",
          "/data/local/bin/su",
          "/system/sd/xbin/su",
          "/system/bin/failsafe/su",
          "/data/local/su" };
      for (String path : paths) {
        if (new File(path).exists()) {
          isRooted = true;
          break;
        }
      }
    }

    if (!isRooted) {
      // try executing commands
      isRooted = isSuAvailable();
    }

    return isRooted;
  }

  private static boolean isSuAvailable() {
    Process process = null;
    boolean isAvailable;
    try {
      // Only the first output line is read. Any non-null line means which printed something for
      // su; empty output or any Throwable gives false.
      process = Runtime.getRuntime().exec(new String[] {"/system/xbin/which", "su"});
      String text = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
      isAvailable = (text != null);
    } catch (Throwable error) {
      isAvailable = false;
    } finally {
      // The started process is destroyed even after an exception, so no child process is left
      // running.
      if (process != null) {
        process.destroy();
      }
    }

    return isAvailable;
  }
}
