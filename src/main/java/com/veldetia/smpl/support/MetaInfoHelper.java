/*
 * Builds MetaInfo snapshots of device state: GSM cell id and area code, connection type, last
 * known network location, battery fraction and charging state, purchase caller, the app last
 * requesting data, and network country code. A single instance holds the application context and
 * registers itself on the default EventBus when created. Each PurchaseRequestEvent it receives
 * overwrites the stored purchase caller, and buildMetaInfo copies whatever value is stored at the
 * time it runs.
 */
package com.veldetia.smpl.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.event.PurchaseRequestEvent;
import com.veldetia.smpl.interaction.DataSensorService;
import com.veldetia.smpl.interaction.QuickBuyService;
import com.veldetia.smpl.pojo.MetaInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * This is a wrapper class for <code>MetaInfo</code> that includes convenience
 * methods for building <code>MetaInfo</code> objects.
 * 
 */
public class MetaInfoHelper {

	/**
	 * Purchase caller before any event is received, or when the event's source matches no known
	 * case.
	 */
	public static final String UNAVAILABLE = "com.veldetia.smpl.util.MetaInfoHelper.UNAVAILABLE";
	/**
	 * Stored as the country code when there is no telephony service or it reports a null or empty
	 * ISO code.
	 */
	public static final String TELEPHONY_UNAVAILABLE = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";

	/**
	 * The singleton instance of this class.
	 */
	@SuppressLint("StaticFieldLeak")
	private static volatile MetaInfoHelper instance;
	/**
	 * Stores information about the cause of a purchase (e.g. from drawer or
	 * wearable).
	 */
	private String purchaseCaller;

	/** Reference to the current application context. */
	private final Context context;

	/**
	 * Private constructor as per Singleton pattern.
	 * 
	 * @param currentContext
	 *            context to use.
	 */
	private MetaInfoHelper(final Context currentContext) {
		// Only the application context is kept, so the static instance does not hold on to
		// whatever context the first caller passed.
		context = currentContext.getApplicationContext();
        purchaseCaller = UNAVAILABLE;
		// The subscription is sticky, so registering here at once delivers the latest
		// PurchaseRequestEvent posted earlier, if any, replacing UNAVAILABLE.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	/**
	 * Returns the singleton instance of the <code>MetaInfoHelper</code> class.
	 * 
	 * @param ctx
	 *            application context
	 * @return instance of the <code>MetaInfoHelper</code> class
	 */
	public static MetaInfoHelper getInstance(final Context ctx) {
		// Double Check Locking
		MetaInfoHelper localInstance = instance;
		if (localInstance == null) {
			synchronized (MetaInfoHelper.class) {
				localInstance = instance;
				if (localInstance == null) {
					// Double-checked locking: the volatile field publishes the finished instance,
					// and the context passed on any later call is ignored.
					instance = localInstance = new MetaInfoHelper(ctx);
				}
			}
		}
		return instance;
	}

	/**
	 * Sticky delivery means a purchase request posted before this helper existed still sets the
	 * caller.
	 */
	@Subscribe(sticky = true)
    public void onEvent(final PurchaseRequestEvent event) {

        switch ((PurchaseRequestEvent.PurchaseSource) event.type) {
			case PURCHASE_REQUEST_FROM_APP:
				purchaseCaller = "main";
				break;
			case PURCHASE_REQUEST_FROM_DRAWER:
				purchaseCaller = "drawer";
				break;
			case PURCHASE_REQUEST_FROM_WEARABLE:
				purchaseCaller = "wearable";
				break;
			default:
				purchaseCaller = UNAVAILABLE;
				Log.w("MetaInfoHelper", "No Caller for this purchase !!!");
				break;
		}
	}

	/**
	 * Builds a <code>MetaInfo</code> object with cell, location, battery,
	 * purchase caller and country data.
	 *
	 * @return MetaInfo object.
	 */
	public final MetaInfo buildMetaInfo() {
		final MetaInfo metaInfo = new MetaInfo();

		CellLocation cellLocation = null;

		final Context appContext = context.getApplicationContext();

		// Without coarse location permission the cell location stays null and cell id and area
		// code are never set.
		if (PermissionManager.Permission.ACCESS_COARSE_LOCATION.isGranted(appContext)) {
			final TelephonyManager telephonyManager = (TelephonyManager) appContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (null != telephonyManager) {
				cellLocation = telephonyManager.getCellLocation();
			}
		}

		// Only GSM cell locations carry a cell id and area code; any other kind leaves both fields
		// unset.
		if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
			final GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
			metaInfo.setCellid(Integer.toString(gsmCellLocation.getCid()));
			metaInfo.setLac(Integer.toString(gsmCellLocation.getLac()));
		}

		metaInfo.setInterfaceType(NetworkUtils.isMobileConnected(context) ? "mobile"
				: "non-mobile");

		Location location = null;

		final Context locationContext = context.getApplicationContext();
		// Either coarse or fine permission is enough; only the network provider's cached fix is
		// read, and a null fix leaves latitude and longitude unset.
		if (PermissionManager.Permission.ACCESS_COARSE_LOCATION.isGranted(locationContext)
				|| PermissionManager.isPermissionGranted(locationContext,
						"android.permission.ACCESS_FINE_LOCATION")) {

			final LocationManager locationManager = (LocationManager) locationContext
					.getSystemService(Context.LOCATION_SERVICE);
			if (null != locationManager) {
				location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

		}

		if (location != null) {
			metaInfo.setLatitude(location.getLatitude());
			metaInfo.setLongitude(location.getLongitude());
		}

		// Registering a null receiver for the sticky battery broadcast just returns its last
		// intent without subscribing.
		final Intent batteryIntent = context.getApplicationContext()
				.registerReceiver(null,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		final int batteryLevel = batteryIntent.getIntExtra(
				BatteryManager.EXTRA_LEVEL, -1);
		final int batteryScale = batteryIntent.getIntExtra(
				BatteryManager.EXTRA_SCALE, -1);

		// -1 when the level or the scale is missing
		float percentage = -1.0f;
		if (batteryLevel != -1 && batteryScale != -1) {
			// Gives a fraction, not a percent: level 45 on scale 100 gives 0.45.
			percentage = batteryLevel / (float) batteryScale;
		}
		metaInfo.setBatteryLevel(percentage);

		final Intent batteryStatus = context.getApplicationContext()
				.registerReceiver(null,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		final int status = batteryStatus.getIntExtra(
				BatteryManager.EXTRA_STATUS, -1);
		// A full battery also counts as charging; a missing status (-1) or any other value is
		// reported as discharging.
		final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;

		metaInfo.setBatteryState(isCharging ? "charging" : "discharging");

		metaInfo.setPurchaseCaller(purchaseCaller);

		// For drawer purchases the last notified package comes from QuickBuyService on API 26 and
		// up, otherwise from DataSensorService; every other caller reports this app's own package
		// name.
		metaInfo.setLastAppRequestingData("drawer"
                .equals(purchaseCaller) ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? QuickBuyService.getLastNotifiedPackage() : DataSensorService.getLastNotifiedPackage() : context.getPackageName());

		String isoCountryCode = null;
		final TelephonyManager telephonyManager = (TelephonyManager) context
				.getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE);
		if (null != telephonyManager) {
			isoCountryCode = telephonyManager.getNetworkCountryIso();
		}

		if (null == isoCountryCode || isoCountryCode.isEmpty()) {
			isoCountryCode = TELEPHONY_UNAVAILABLE;
		}
		metaInfo.setIsoCountryCode(isoCountryCode);

		return metaInfo;
	}

}
