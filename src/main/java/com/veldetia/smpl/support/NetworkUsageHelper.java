package com.veldetia.smpl.support;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;

import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.interaction.InteractionModels;

import org.greenrobot.eventbus.EventBus;

/**
 * Utility class to obtain information about current network data usage in SMPL
 * applications. Uses
 * <code>android.net.TrafficStats</code> or
 * <code>android.app.usage.NetworkStatsManager</code> depending on Android
 * version.
 * 
 */
public class NetworkUsageHelper {

	/**
	 * Defines the API mode used for querying network usage.
	 * <p>
	 * <ul>
	 * <li>
	 * NO_INIT, not initialized.</li>
	 * <li>BEFORE_API_23, use of Android APIs before 23.</li>
	 * <li>AFTER_OR_API_23, use of Android APIs from 23 on.</li>
	 * </ul>
	 */
	public enum NetworkMode {
		NO_INIT, BEFORE_API_23, AFTER_OR_API_23
	}

	/** The singleton instance of this class. */
	@SuppressLint("StaticFieldLeak")
	private static volatile NetworkUsageHelper instance;

	/**
	 * Gets the App Context the <code>NetworkUsageHelper</code> is running in.
	 */
	public final Context context;

	/**
	 * Gets the Service Running Mode of the <code>NetworkUsageHelper</code>.
	 */
	public NetworkMode mode = NetworkMode.NO_INIT;

	/**
	 * Private constructor as per Singleton pattern.
	 * 
	 * @param ctx
	 *            the <code>Context</code> to use
	 */
	private NetworkUsageHelper(final Context ctx) {
		context = ctx.getApplicationContext();
		// The mode is fixed once at construction from the SDK level; NO_INIT only lasts until the
		// constructor runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mode = NetworkMode.AFTER_OR_API_23;
		} else {
			mode = NetworkMode.BEFORE_API_23;
		}
	}

	/**
	 * Gets the network model instance.
	 * 
	 * @param ctx
	 *            The application Contex.
	 * @return the singleton instance of this class.
	 */
	public static NetworkUsageHelper getInstance(final Context ctx) {
		// Double Check Locking
		NetworkUsageHelper localInstance = instance;
		if (localInstance == null) {
			synchronized (NetworkUsageHelper.class) {
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new NetworkUsageHelper(ctx);
				}
			}
		}
		return instance;
	}

	/**
	 * Gets the number of bytes used by the app with the given uid.
	 * 
	 * @param app
	 *            uid of the app.
	 * @param date
	 *            date in long to get in base of given time. If <= 0 the
	 *            current time is used.
	 * @return number of bytes transmitted since last reboot only if API version is
	 *         before 23 else API 23+ gets total number of bytes used in mobile
	 *         data and wifi.
	 */
	public final long getTotalBytes(final int app, final long date) {
		long bytes = 0;
		switch (mode) {
		case NO_INIT:
			break;
		case BEFORE_API_23:
			// Before API 23 only transmitted bytes since boot are counted; the date argument is
			// ignored.
			bytes = TrafficStats.getUidTxBytes(app);
			break;
		case AFTER_OR_API_23:
			// On API 23 and above, both sums are skipped and 0 is returned unless
			// PermissionManager reports interaction as available.
			if (PermissionManager.getInstance(context).isInteractionAvailable()) {
				bytes = getMobileBytes(app, date) + getWifiBytes(app, date);
			}
			break;
		default:
			break;
		}
		return bytes;
	}

	/**
	 * Gets the total number of bytes used in mobile data by the desired app.
	 * 
	 * The mode is 0 for mobile data and 1 for wifi.
	 * 
	 * @param app
	 *            uid of the app.
	 * @param date
	 *            date in long to get in base of given time. If <= 0 the
	 *            current time is used.
	 * @return number of bytes used in mobile data. Adds rxbytes to
	 *         txbytes to calculate the Total Data
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public final long getMobileBytes(final int app, final long date) {
		long bytes = 0;
		long endDateMillisec;
		// When date is 0 or negative the current time is used, so both branches run the same
		// query.
		if (date <= 0) {
			endDateMillisec = System.currentTimeMillis();
			bytes = queryBytes(app, endDateMillisec, ConnectivityManager.TYPE_MOBILE);
		} else {
			endDateMillisec = date;
			bytes = queryBytes(app, endDateMillisec, ConnectivityManager.TYPE_MOBILE);
		}
		return bytes;
	}

	/**
	 * Gets the total number of bytes used in wifi by the desired app.
	 * 
	 * The mode is 0 for mobile data and 1 for wifi.
	 * 
	 * @param app
	 *            uid of the app.
	 * @param date
	 *            date in long to get in base of given time. If <= 0 the
	 *            current time is used.
	 * @return number of bytes used in wifi. Adds rxbytes to
	 *         txbytes to calculate the Total Data
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public final long getWifiBytes(final int app, final long date) {
		long bytes = 0;
		long endDateMillisec;
		if (date <= 0) {
			endDateMillisec = System.currentTimeMillis();
			bytes = queryBytes(app, endDateMillisec, ConnectivityManager.TYPE_WIFI);
		} else {
			endDateMillisec = date;
			bytes = queryBytes(app, endDateMillisec, ConnectivityManager.TYPE_WIFI);

		}
		return bytes;
	}

	/**
	 * Queries network statistics for the desired app until date in mode
	 * (wifi/mobile).
	 * 
	 * The mode is 0 for mobile data and 1 for wifi.
	 * 
	 * @param app
	 *            uid of the app
	 * @param endDateMillisec
	 *            end date
	 * @param type
	 *            0 for mobile data, 1 for wifi
	 * @return number of bytes after querying network stats for the desired app
	 *         until date in mode
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private long queryBytes(final int app, final long endDateMillisec,
			final int type) {
		long bytes = 0;
		NetworkStats nwStatssummary = null;
		NetworkStats nwStats = null;
		final NetworkStatsManager networkStatsManager = (NetworkStatsManager) context
				.getSystemService(Context.NETWORK_STATS_SERVICE);
		try {

			String subscriberId = "";
			// 0 is the mobile network type; a subscriber id is looked up for it, while wifi is
			// queried with an empty one.
			if (type == ConnectivityManager.TYPE_MOBILE) {
				subscriberId = TelephonyHelper.getSubscriberId(context);
			}
			// The first query covers a window two hours either side of the end time (7200000 ms).
			// Only its first bucket is added.
			nwStatssummary = networkStatsManager.queryDetailsForUid(type, subscriberId,
					endDateMillisec - 7200000, endDateMillisec + 7200000, app);
			if (nwStatssummary != null) {
				final NetworkStats.Bucket summaryBucket = new NetworkStats.Bucket();
				nwStatssummary.getNextBucket(summaryBucket);
				bytes += summaryBucket.getTxBytes() + summaryBucket.getRxBytes();

				// When that bucket has ended, every bucket from its end time up to two hours past
				// now is added as well. An end time of 0 means no bucket was filled.
				if (summaryBucket.getEndTimeStamp() <= System
						.currentTimeMillis() && summaryBucket.getEndTimeStamp() != 0) {
					subscriberId = "";
					if (type == ConnectivityManager.TYPE_MOBILE) {
						subscriberId = TelephonyHelper.getSubscriberId(context);
					}

					nwStats = networkStatsManager.queryDetailsForUid(type,
							subscriberId, summaryBucket.getEndTimeStamp(),
							System.currentTimeMillis() + 7200000, app);

					if (nwStats != null) {
						while (nwStats.hasNextBucket()) {
							// The same Bucket object is reused for each read; its earlier values
							// have already been added.
							nwStats.getNextBucket(summaryBucket);
							bytes += summaryBucket.getTxBytes();
							bytes += summaryBucket.getRxBytes();
						}

					}

				}

			}

		} catch (final Exception e) {
			EventBus.getDefault().post(
					new InteractionModels.FailureInfo(Thread.currentThread()
                            .getName(), e));
		} finally {
			// Both stats objects are closed whether the query succeeds or fails.
			if (nwStatssummary != null) {
				nwStatssummary.close();
			}
			if (nwStats != null) {
				nwStats.close();
			}
		}
		return bytes;
	}
}
