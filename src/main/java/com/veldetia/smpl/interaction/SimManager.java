package com.veldetia.smpl.interaction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;

import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.DeviceEvent;
import com.veldetia.smpl.support.NetworkUtils;
import com.veldetia.smpl.support.TelephonyHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Singleton that keeps the ICC ID of the registered SIM and republishes whether the inserted SIM
 * still matches it.
 */
public class SimManager {
  @SuppressLint("StaticFieldLeak")
  private static volatile SimManager instance;

  public final AtomicBoolean simMatched = new AtomicBoolean(false);
  public volatile String iccId = "";

  public volatile boolean initialized;
  public final Context context;

  /**
   * True when an inserted SIM belongs to a configured operator; before API 22 that means either
   * the SIM or network MCC/MNC is listed in R.array.mcc_mnc.
   */
  public final boolean isSimPresent() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
      //check telephony manager on old logic
      String[] mccMnc = (String[]) ConfigReader.getInstance(context).getValue(R.array.mcc_mnc, ConfigReader.ResourceType.string_array);
      String simOperator = TelephonyHelper.getSimOperator(context);
      String networkOperator = TelephonyHelper.getNetworkOperator(context);

      boolean matched = false;
      for (String compare : mccMnc) {
        if (compare.equals(simOperator) || compare.equals(networkOperator)) {
          matched = true;
          break;
        }
      }

      if (matched) {
        return true;
      }
    }
    else if (!NetworkUtils.getMatchingSubscriptions(context).isEmpty()) {
      return true;
    }

    return false;
  }

  /**
   * Maps 1 to "false", 2 to "true" and every other value, including 0, to "unknown".
   */
  public static String describeTriState(int state) {
    switch (state) {
      case 1:
        return "false";

      case 2:
        return "true";

      default:
        return "unknown";
    }
  }

  /**
   * Recomputes iccId and always stores the result, so an empty string is persisted when no ID can
   * be found.
   */
  private void updateIccId(String phone) {
    iccId = "";

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      List<SubscriptionInfo> infos = NetworkUtils.getMatchingSubscriptions(context);

      // With exactly one matching subscription its ICC ID is used as is, without comparing phone
      // numbers.
      if (infos.size() == 1) {
        SubscriptionInfo info = infos.get(0);

        String id = info.getIccId();
        if (id != null && !id.isEmpty()) {
          iccId = id;
        }
      }
      else if (infos.size() > 1) {
        // pick the subscription whose number matches the given phone number
        for (SubscriptionInfo info : infos) {
          String number = info.getNumber();
          boolean found = false;

          if (phone != null && !phone.isEmpty() && number != null && !number.isEmpty()) {
            // Only '+' is dropped, and containment runs both ways, so "+94771234567" matches a SIM
            // number "771234567".
            String phoneNumeric = phone.replace("+", "");
            String numberNumeric = number.replace("+", "");
            found = phoneNumeric.contains(numberNumeric) || numberNumeric.contains(phoneNumeric);
          }

          if (found) {
            String id = info.getIccId();
            if (id != null && !id.isEmpty()) {
              iccId = id;
            }

            break;
          }
        }

        // Reference comparison works only because iccId was set to the "" literal above; no match
        // leaves it empty and the first subscription is used.
        if (iccId == "") {
          String id = infos.get(0).getIccId();
          if (id != null && !id.isEmpty()) {
            iccId = id;
          }
        }
      }
    }
    else {
      String id = TelephonyHelper.getSimSerialNumber(context);
      // The sentinel string marks an unreadable serial; anything else, including null, is copied
      // as is.
      if (!"com.veldetia.smpl.util.Telephony.UNAVAILABLE".equals(id)) {
        iccId = id;
      }
    }

    // The key reads "veldetia,smpl" with a comma; the constructor reads the same literal, so both
    // must change together.
    DatabaseHelper.getInstance(context).putValue("com.veldetia,smpl.interaction.SimManager.SIM_ICCID_KEY", iccId);
  }

  private SimManager(Context context) {
    this.context = context.getApplicationContext();
    initialized = false;

    // Guard keeps the bus from throwing on a second registration of the same subscriber.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

    String savedIccId = DatabaseHelper.getInstance(this.context).getStringValue("com.veldetia,smpl.interaction.SimManager.SIM_ICCID_KEY", "");

    // A saved ID wins; the subscription lookup runs only for a registered account with nothing
    // stored yet.
    if (!"".equals(savedIccId)) {
      iccId = savedIccId;
    }
    else if (AccountManager.getInstance(this.context).isRegistered()) {
      AccountManager account = AccountManager.getInstance(this.context);
      updateIccId(account.phoneNumber);
    }
  }

  /**
   * Double-checked locking; it relies on instance being volatile so other threads never see a
   * half-built object.
   */
  public static SimManager getInstance(Context context) {
    SimManager localRef = instance;

    if (localRef == null) {
      synchronized (SimManager.class) {
        localRef = instance;

        if (localRef == null) {
          instance = localRef = new SimManager(context);
        }
      }
    }

    return localRef;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDeviceEvents(DeviceEvent event) {
    switch ((DeviceEvent.DeviceEventType) event.type) {
      case SIM_CHANGED:
        refreshSimState();
        break;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCommandEvents(ActionEvent event) {
    switch ((ActionEvent.ActionType) event.type) {
      case SIM_CHECK:
        refreshSimState();
        break;

      case PERMISSIONS_ESSENTIALS_GRANTED:
        refreshSimState();
        break;
    }
  }

  /**
   * Any LabelPair on the bus is treated as carrying a phone number and re-picks the ICC ID from
   * it.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(InteractionModels.LabelPair event) {
    updateIccId(event.value);
  }

  /**
   * Always finishes by posting SIM_CHECKED, also for an unregistered account, so listeners waiting
   * on the check are released.
   */
  public final void refreshSimState() {
    AccountManager account = AccountManager.getInstance(context);
    if (!account.isRegistered()) {
      simMatched.set(false);
      EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.SIM_CHECKED));
      return;
    }

    boolean matched = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      List<SubscriptionInfo> infos = NetworkUtils.getMatchingSubscriptions(context);

      for (SubscriptionInfo info : infos) {
        String id = info.getIccId();

        if (id != null && !id.isEmpty()) {
          // An empty stored iccId never matches, because subscriptions with an empty ID are
          // skipped.
          if (iccId.equals(info.getIccId())) {
            matched = true;
            break;
          }
        }
      }
    }
    else {
      matched = iccId.equals(TelephonyHelper.getSimSerialNumber(context));
    }

    simMatched.set(matched);

    // Slots hold the display names of the first two active subscriptions; a missing or blank name
    // stays "unknown".
    String[] info = { "unknown", "unknown" };

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      List<SubscriptionInfo> subs = TelephonyHelper.getActiveSubscriptions(context);

      if (subs.size() > 0) {
        SubscriptionInfo first = subs.get(0);
        CharSequence name = first.getDisplayName();
        if (name != null && name.length() > 0) {
          info[0] = name.toString();
        }
      }
      if (subs.size() > 1) {
        SubscriptionInfo second = subs.get(1);
        CharSequence name = second.getDisplayName();
        if (name != null && name.length() > 0) {
          info[1] = name.toString();
        }
      }
    }
    else {
      String operator = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
      TelephonyManager telephony = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
      if (telephony != null) {
        operator = telephony.getSimOperatorName();
        if (operator == null || operator.isEmpty()) {
          operator = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
        }
      }

      if (!"com.veldetia.smpl.util.Telephony.UNAVAILABLE".equals(operator)) {
        info[0] = operator;
      }
    }

    EventBus.getDefault().post(new InteractionModels.SimOperatorInfo(InteractionModels.SimOperatorInfo.SimOperatorKind.SIM_OP_NAMES, info[0], info[1]));
    EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.SIM_CHECKED));
  }
}
