/*
 * Answers SIM and connectivity questions from telephony and connectivity services: whether roaming
 * still allows use, which active subscriptions belong to the supported operator, and what kind of
 * network is active. Roaming and subscription checks compare against MCC-MNC codes and operator
 * names from resource arrays. Operator names match as case-insensitive substrings of carrier or
 * display names. The connectivity checks all read one active NetworkInfo, which is null with no
 * active network, and that makes each of them false.
 */
package com.veldetia.smpl.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.veldetia.smpl.config.ConfigReader;

import java.util.ArrayList;
import java.util.List;

import lk.digimore.fwd.smpl.R;

public final class NetworkUtils {
  /**
   * Checks whether the service can be used with respect to roaming, taking into account:
   * <ul>
   *   <li>all SIMs (API 22 and higher)</li>
   *   <li>current operator's ability to handle roaming</li>
   *   <li>supported roaming network ID list (MCC-MNC pairs)</li>
   * </ul>
   *
   * @param context application context
   *
   * @return false if roaming on a network that is not supported, true otherwise
   */
  public static boolean isRoamingSupported(Context context) {
    // Stays true when the device is not roaming, so only a roaming device can be refused.
    boolean service = true;
    String[] supportedRoamingMccMnc = context.getResources().getStringArray(R.array.roaming_op_mcc_mnc);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      // On API 22 and up, roaming is supported when at least one roaming subscription passes the
      // operator check below.
      if (TelephonyHelper.isRoaming(context)) {
        boolean roamingSupported = false;

        List<SubscriptionInfo> subscriptions = TelephonyHelper.getActiveSubscriptions(context);
        SubscriptionManager subscriptionManager = TelephonyHelper.getSubscriptionManager(context);

        // With no active subscriptions or no manager, roamingSupported stays false, so a roaming
        // device is then reported as not usable.
        if (!subscriptions.isEmpty() && subscriptionManager != null) {
          // Subscriptions that are not themselves roaming are skipped, so only a roaming SIM's
          // operator can approve use.
          for (SubscriptionInfo subscriptionInfo : subscriptions) {
            if (subscriptionManager.isNetworkRoaming(subscriptionInfo.getSubscriptionId())) {
              String[] operatorNames = context.getResources().getStringArray(R.array.roaming_operator_name);
              boolean operatorSupported = false;

              // The MCC-MNC test uses the device's current network operator, not this
              // subscription's, so it gives the same answer for every subscription. Only the name
              // test looks at the subscription itself.
              if (isOperatorListed(context.getResources().getStringArray(R.array.roaming_op_mcc_mnc), context)) {
                operatorSupported = true;
              } else if (operatorNames.length > 0) {
                CharSequence carrierNameCS = subscriptionInfo.getCarrierName();

                if (carrierNameCS != null) {
                  String carrierName = carrierNameCS.toString();

                  // An empty entry in the name list matches any non-empty carrier name, since
                  // every string contains the empty string.
                  for (String operatorName : operatorNames) {
                    if (carrierName != null && !carrierName.isEmpty() &&
                        carrierName.toLowerCase().contains(operatorName.toLowerCase())) {
                      operatorSupported = true;
                      break;
                    }
                  }
                }
              }

              if (operatorSupported) {
                roamingSupported = true;
                break;
              }
            }
          }
        }

        if (!roamingSupported) {
          service = false;
        }
      }
    } else {
      // Below API 22 there is no per-subscription data, so only the current network operator is
      // checked against the roaming list.
      if (TelephonyHelper.isRoaming(context)) {
        service = isOperatorListed(supportedRoamingMccMnc, context);
      }
    }

    return service;
  }

  /**
   * Each entry is compared with the network operator string by exact, case-sensitive equality. A
   * null or empty list gives false without querying telephony.
   */
  private static boolean isOperatorListed(String[] operators, Context context) {
    boolean matchedNetworkOperator = false;

    if (operators != null && operators.length > 0) {
      String networkOperator = TelephonyHelper.getNetworkOperator(context);
      for (String operator : operators) {
        if (operator.equals(networkOperator)) {
          matchedNetworkOperator = true;
          break;
        }
      }
    }

    return matchedNetworkOperator;
  }

  /**
   * Returns subscriptions that appear to be matching the supported operator.
   *
   * Matching happens based on the supported operator list and country codes.
   *
   * @param context application context
   *
   * @return list of subscriptions matching the MCC-MNC codes
   *         or operator names (network provider / display name) in the resources
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  public static List<SubscriptionInfo> getMatchingSubscriptions(Context context) {
    List<SubscriptionInfo> matchingSubscriptions = new ArrayList<SubscriptionInfo>();
    // Each active subscription is kept if any of five checks passes, tried in order. The checks
    // are exact MCC and MNC, carrier name with a supported MCC, display name with a supported MCC,
    // then carrier name and then display name with the configured country code. The result keeps
    // the order of the active subscription list, and an empty list gives an empty result.
    List<SubscriptionInfo> subscriptions = TelephonyHelper.getActiveSubscriptions(context);

    if (!subscriptions.isEmpty()) {
      for (SubscriptionInfo subscriptionInfo : subscriptions) {
        String[] mccMnc = (String[]) ConfigReader.getInstance(context)
            .getValue(R.array.mcc_mnc, ConfigReader.ResourceType.string_array);
        String simCountryIso = (String) ConfigReader.getInstance(context)
            .getValue(R.string.iso_country_code, ConfigReader.ResourceType.string);
        int[] mcc = parseMccs(mccMnc);
        int[] mnc = parseMncs(mccMnc);
        String[] operatorNames = context.getResources().getStringArray(R.array.operator_name);

        boolean matches = false;
        if (matchesMccMnc(mcc, mnc, subscriptionInfo)) {
          matches = true;
        } else if (matchesCarrierNameForMcc(context, mcc, operatorNames, subscriptionInfo)) {
          matches = true;
        } else if (matchesDisplayNameForMcc(mcc, operatorNames, subscriptionInfo)) {
          matches = true;
        } else if (matchesCarrierNameForCountry(context, simCountryIso, operatorNames, subscriptionInfo)) {
          matches = true;
        } else if (matchesDisplayNameForCountry(simCountryIso, operatorNames, subscriptionInfo)) {
          matches = true;
        }

        if (matches) {
          // found a subscription matching the provided data, add to the list
          matchingSubscriptions.add(subscriptionInfo);
        }
      }
    }

    return matchingSubscriptions;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  static boolean matchesMccMnc(int[] mcc, int[] mnc, SubscriptionInfo subscriptionInfo) {
    int idx = -1;
    for (int supportedMcc : mcc) {
      // MCC and MNC arrays are parsed from the same list, so they share positions
      idx++;
      // Entries 12345 and 67890 split into MCC parts 123 and 678 and MNC parts 45 and 90. A
      // subscription pairing MCC 123 with MNC 90 therefore matches neither entry.
      if (subscriptionInfo.getMcc() == supportedMcc && subscriptionInfo.getMnc() == mnc[idx]) {
        return true;
      }
    }

    return false;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  private static boolean matchesCarrierNameForMcc(
      Context context,
      int[] mcc,
      String[] operatorNames,
      SubscriptionInfo subscriptionInfo) {
    // Carrier name matching applies only while not roaming. The display name matcher below has no
    // such condition.
    if (!TelephonyHelper.isRoaming(context)) {
      CharSequence carrierNameCS = subscriptionInfo.getCarrierName();

      if (carrierNameCS != null) {
        String carrierName = carrierNameCS.toString();

        if (carrierName != null && !carrierName.isEmpty()) {
          for (int supportedMcc : mcc) {
            for (String operatorName : operatorNames) {
              // The MCC test does not depend on the name, so this passes when the subscription's
              // MCC is anywhere in the list and the carrier name contains any operator name.
              if (supportedMcc == subscriptionInfo.getMcc() &&
                  carrierName.toLowerCase().contains(operatorName.toLowerCase())) {
                return true;
              }
            }
          }
        }
      }
    }

    return false;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  private static boolean matchesDisplayNameForMcc(
      int[] mcc,
      String[] operatorNames,
      SubscriptionInfo subscriptionInfo) {
    CharSequence displayNameCS = subscriptionInfo.getDisplayName();

    if (displayNameCS != null) {
      String displayName = displayNameCS.toString();

      if (displayName != null && !displayName.isEmpty()) {
        for (int supportedMcc : mcc) {
          for (String operatorName : operatorNames) {
            if (supportedMcc == subscriptionInfo.getMcc() &&
                displayName.toLowerCase().contains(operatorName.toLowerCase())) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  private static boolean matchesCarrierNameForCountry(
      Context context,
      String simCountryIso,
      String[] operatorNames,
      SubscriptionInfo subscriptionInfo) {
    if (!TelephonyHelper.isRoaming(context)) {
      CharSequence carrierNameCS = subscriptionInfo.getCarrierName();

      if (carrierNameCS != null) {
        String carrierName = carrierNameCS.toString();
        String subscriptionCountryIso = subscriptionInfo.getCountryIso();

        if (carrierName != null && !carrierName.isEmpty() && subscriptionCountryIso != null) {
          for (String operatorName : operatorNames) {
            // simCountryIso must be non-null, since it is the receiver of equalsIgnoreCase. Its
            // comparison with the subscription's country ISO ignores case.
            if (simCountryIso.equalsIgnoreCase(subscriptionCountryIso) &&
                carrierName.toLowerCase().contains(operatorName.toLowerCase())) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  private static boolean matchesDisplayNameForCountry(
      String simCountryIso,
      String[] operatorNames,
      SubscriptionInfo subscriptionInfo) {
    CharSequence displayNameCS = subscriptionInfo.getDisplayName();

    if (displayNameCS != null) {
      String displayName = displayNameCS.toString();

      if (displayName != null && !displayName.isEmpty()) {
        for (String operatorName : operatorNames) {
          // Unlike the carrier name variant, a null country ISO on the subscription is not checked
          // first; equalsIgnoreCase then returns false.
          if (simCountryIso.equalsIgnoreCase(subscriptionInfo.getCountryIso()) &&
              displayName.toLowerCase().contains(operatorName.toLowerCase())) {
            return true;
          }
        }
      }
    }

    return false;
  }

  static int[] parseMccs(String[] mccMnc) {
    String[] array = new String[mccMnc.length];

    int idx = -1;
    for (String item : mccMnc) {
      // Each entry needs at least three characters, or substring throws. The first three
      // characters are the MCC part, and the rest, possibly empty, is the MNC part that parseMncs
      // uses.
      array[++idx] = item.substring(0, 3);
    }

    return NumberParser.parseInts(array);
  }

  static int[] parseMncs(String[] mccMnc) {
    String[] array = new String[mccMnc.length];

    int idx = -1;
    for (String mccMncItem : mccMnc) {
      array[++idx] = mccMncItem.substring(3);
    }

    return NumberParser.parseInts(array);
  }

  public static boolean isConnected(Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    // Connecting counts as connected here, as in the Wi-Fi and mobile checks.
    return (info != null && info.isConnectedOrConnecting());
  }

  public static boolean isMobileConnected(Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    return (
        info != null &&
        info.getType() == ConnectivityManager.TYPE_MOBILE &&
        info.isConnectedOrConnecting());
  }

  public static boolean isWifiConnected(Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    return (
        info != null &&
        info.getType() == ConnectivityManager.TYPE_WIFI &&
        info.isConnectedOrConnecting());
  }

  public static NetworkInfo getActiveNetworkInfo(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager)context
        .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Returns null when no network is active, and each check above turns that into false.
    return connectivityManager.getActiveNetworkInfo();
  }
}
