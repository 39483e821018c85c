/*
 * Keeps one process-wide status string per network request type, so code on any thread can record
 * a request's status and ask whether it is currently started. Both public methods go through
 * getStatusReference, which maps a request-type string to its own AtomicReference. Every status
 * starts as the DONE string, and isStarted is true only while the stored value equals the STARTED
 * string. Request types not listed in the switch all share one default reference, so setting the
 * status of one unrecognised type changes what isStarted reports for every other unrecognised
 * type.
 */
package com.veldetia.smpl.support;

import java.util.concurrent.atomic.AtomicReference;

public final class RequestStatusStore {

	/**
	 * Fallback reference for unrecognised type strings; it starts as DONE like every other entry
	 * and is shared by all of them.
	 */
	private static AtomicReference<String> defaultStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");

	/**
	 * One reference per request type, each matched by exactly one case in getStatusReference; a
	 * new type needs both a field here and a case there, or it falls through to defaultStatus.
	 */
	private static AtomicReference<String> deviceInfoUpdateStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> tecHashUpdateCheckStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> tecHashUpdateStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> tecGetHashStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");

	private static AtomicReference<String> pokeStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> redeemShareStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> getShareCodeStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");

	private static AtomicReference<String> topUpStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> balanceStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> historyStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");

	private static AtomicReference<String> resetSoftStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> resetHardStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> resetPurchasesStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");

	private static AtomicReference<String> unregStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> unregClientStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> sendReportStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");

	private static AtomicReference<String> purchaseStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");

	private static AtomicReference<String> syncStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> fullSyncStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");

	private static AtomicReference<String> uploadLogsStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> uploadLogsNowStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");

	private static AtomicReference<String> regPhaseOneStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");
	private static AtomicReference<String> regPhaseTwoStatus = new AtomicReference<String>("com.veldetia.smpl.util.RequestStatus.DONE");

	/**
	 * The value is stored as given, and any string other than the STARTED value makes isStarted
	 * false for that type. Example: setting the poke type to STARTED makes isStarted true for poke
	 * while balance still reports false.
	 */
	public static void setStatus(String requestType, String status) {
		getStatusReference(requestType).set(status);
	}

	/**
	 * Each get is atomic and sees the latest set from any thread, but a check here followed by
	 * setStatus is two separate steps.
	 */
	public static boolean isStarted(String requestType) {
		return getStatusReference(requestType).get().equals("com.veldetia.smpl.util.RequestStatus.STARTED");
	}

	/**
	 * The string switch matches with String.equals, so type names must match exactly, including
	 * case; a null requestType makes the switch throw NullPointerException.
	 */
	private static AtomicReference<String> getStatusReference(String requestType) {
		switch (requestType) {
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE":
				return deviceInfoUpdateStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE_CHECK":
				return tecHashUpdateCheckStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE":
				return tecHashUpdateStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_GET_HASH":
				return tecGetHashStatus;

			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_POKE":
				return pokeStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REDEEM_SHARE":
				return redeemShareStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_GET_SHARE_CODE":
				return getShareCodeStatus;

			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TOP_UP":
				return topUpStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_BALANCE":
				return balanceStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_HISTORY":
				return historyStatus;

			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_SOFT":
				return resetSoftStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_HARD":
				return resetHardStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_PURCHASES":
				return resetPurchasesStatus;

			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG":
				return unregStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG_CLIENT":
				return unregClientStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SEND_REPORT":
				return sendReportStatus;

			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_PURCHASE":
				return purchaseStatus;

			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC":
				return syncStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC":
				return fullSyncStatus;

			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS":
				return uploadLogsStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW":
				return uploadLogsNowStatus;

			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_ONE":
				return regPhaseOneStatus;
			case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_TWO":
				return regPhaseTwoStatus;

			// A misspelt or unlisted type name lands here, together with every other unrecognised
			// name.
			default:
				return defaultStatus;
		}
	}

}
