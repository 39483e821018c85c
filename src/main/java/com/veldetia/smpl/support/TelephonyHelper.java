/*
 * Reads device, SIM and network identifiers from the Android telephony services and decides
 * whether the device is roaming. Each string getter returns the constant UNAVAILABLE string
 * instead of null when the value can't be read. The device ID, SIM serial and subscriber ID
 * getters first check READ_PHONE_STATE through PermissionManager, as do the subscription helpers;
 * the operator getters and the Android ID getter do not. isRoaming picks its method by API level:
 * before 22 it matches the SIM operator against the configured mcc_mnc list and then asks the
 * system; from 22 it walks the active subscriptions.
 */
package com.veldetia.smpl.support;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.dialog.PermissionManager;

import java.util.Collections;
import java.util.List;

import lk.digimore.fwd.smpl.R;

/**
 * Utility class with helper functions for the general
 * information about the cellular phone.
 */
public final class TelephonyHelper {
	public static String getDeviceId(final Context appCtx) {
		// This default is kept when the permission is missing, the service is absent or the
		// platform returns null, so the method never returns null.
		String result = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";

		Context ctx = appCtx.getApplicationContext();

		if (PermissionManager.Permission.READ_PHONE_STATE.isGranted(ctx)) {
			TelephonyManager mgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

			if (mgr != null) {
				String id = mgr.getDeviceId();

				if (id != null)
					result = id;
			}
		}

		return result;
	}

	public static String getSimSerialNumber(final Context appCtx) {
		String result = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";

		Context ctx = appCtx.getApplicationContext();

		if (PermissionManager.Permission.READ_PHONE_STATE.isGranted(ctx)) {
			TelephonyManager mgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

			if (mgr != null) {
				String id = mgr.getSimSerialNumber();

				if (id != null)
					result = id;
			}
		}

		return result;
	}

	public static String getAndroidId(final Context appCtx) {
		String result = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";

		Context ctx = appCtx.getApplicationContext();

		// No permission check is needed; the ID comes from the secure settings provider.
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (id != null)
			result = id;

		return result;
	}

	public static String getNetworkOperator(final Context appCtx) {
		String result = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";

		Context ctx = appCtx.getApplicationContext();
		TelephonyManager mgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

		if (mgr != null) {
			String op = mgr.getNetworkOperator();

			// An empty operator string also maps to the sentinel, unlike the ID getters, which
			// pass an empty value through.
			if (op != null && !op.isEmpty())
				result = op;
		}

		return result;
	}

	public static String getSimOperator(final Context appCtx) {
		String result = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";

		Context ctx = appCtx.getApplicationContext();
		TelephonyManager mgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

		if (mgr != null) {
			String op = mgr.getSimOperator();

			if (op != null && !op.isEmpty())
				result = op;
		}

		return result;
	}

	public static boolean isRoaming(final Context appCtx) {
		boolean result = false;

		// LOLLIPOP_MR1 is API 22, the level at which SubscriptionManager became available.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			Context ctx = appCtx.getApplicationContext();

			// Let's check the MCC/MNC based roaming condition
			String simOperator = getSimOperator(ctx);
			String[] validMccMnc = (String[]) ConfigReader.getInstance(ctx).getValue(R.array.mcc_mnc, ConfigReader.ResourceType.string_array);
			boolean mccMncValid = false;
			// An exact string comparison; when no SIM operator can be read, the sentinel is
			// compared like any other value.
			for (String mccMnc : validMccMnc) {
				if (mccMnc.equals(simOperator)) {
					mccMncValid = true;
					break;
				}
			}

			// Only a SIM whose operator is on the configured list is checked for roaming at all.
			// The active network's own flag is tried first, and the TelephonyManager is the
			// fallback.
			if (mccMncValid) {
				// Let's check the system
				NetworkInfo info = NetworkUtils.getActiveNetworkInfo(appCtx);

				if (info != null && info.isRoaming()) {
					result = true;
				} else {
					TelephonyManager mgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

					if (mgr != null && mgr.isNetworkRoaming())
						result = true;
				}
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			Context ctx = appCtx.getApplicationContext();

			// Get all the active subscriptions
			List<SubscriptionInfo> infoList = TelephonyHelper.getActiveSubscriptions(ctx);
			SubscriptionManager mgr = TelephonyHelper.getSubscriptionManager(ctx);

			// Without READ_PHONE_STATE, the subscription list is empty and the manager is null, so
			// the result stays false.
			if (!infoList.isEmpty() && mgr != null) {
				for (SubscriptionInfo info : infoList) {
					int subId = info.getSubscriptionId();
					boolean mccMncValid = false;

					// Check if it is roaming
					boolean carrierRoaming = mgr.isNetworkRoaming(subId);

					// The order is the reverse of the older branch: roaming is checked first, and
					// the configured list is parsed only for roaming subscriptions. Both branches
					// still need both conditions.
					if (carrierRoaming) {
						// If it is roaming we can perform the MCC/MNC check to detect if this is a whitelisted carrier
						String[] validMccMnc = (String[]) ConfigReader.getInstance(ctx).getValue(R.array.mcc_mnc, ConfigReader.ResourceType.string_array);
						int[] mccs = NetworkUtils.parseMccs(validMccMnc);
						int[] mncs = NetworkUtils.parseMncs(validMccMnc);
						// matchesMccMnc decides whether this subscription's carrier is among the
						// parsed MCC and MNC values.
						mccMncValid = NetworkUtils.matchesMccMnc(mccs, mncs, info);
					}

					// Perform the check
					if (carrierRoaming && mccMncValid) {
						result = true;
						// The first roaming subscription on a listed carrier ends the search.
						break;
					}
				}
			}
		}

		return result;
	}

	public static List<SubscriptionInfo> getActiveSubscriptions(final Context appCtx) {
		// Starts as an immutable empty list, so callers never get null and can't add to the
		// default.
		List<SubscriptionInfo> result = Collections.emptyList();

		Context ctx = appCtx.getApplicationContext();

		if (PermissionManager.Permission.READ_PHONE_STATE.isGranted(ctx)) {
			SubscriptionManager mgr = SubscriptionManager.from(ctx);
			if (mgr != null) {
				List<SubscriptionInfo> infoList = mgr.getActiveSubscriptionInfoList();

				if (infoList != null)
					result = infoList;
			}
		}

		return result;
	}

	public static SubscriptionManager getSubscriptionManager(final Context appCtx) {
		// Null means the permission is missing or the manager could not be obtained; isRoaming
		// checks for it before use.
		SubscriptionManager result = null;

		Context ctx = appCtx.getApplicationContext();

		if (PermissionManager.Permission.READ_PHONE_STATE.isGranted(ctx)) {
			SubscriptionManager mgr = SubscriptionManager.from(ctx);
			if (mgr != null)
				result = mgr;
		}

		return result;
	}

	public static String getSubscriberId(final Context appCtx) {
		// Follows the same sentinel and permission pattern as getDeviceId.
		String result = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";

		Context ctx = appCtx.getApplicationContext();

		if (PermissionManager.Permission.READ_PHONE_STATE.isGranted(ctx)) {
			TelephonyManager mgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

			if (mgr != null) {
				String id = mgr.getSubscriberId();

				if (id != null)
					result = id;
			}
		}

		return result;
	}
}
