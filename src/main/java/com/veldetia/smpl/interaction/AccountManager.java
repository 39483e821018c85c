/*
 * Keeps one process-wide account object. It loads the phone number and a per-device id from a
 * private preferences file, and it loads the share code, balance and update times from the app's
 * key-value database table. The constructor runs once through getInstance. It first moves a legacy
 * JSON user record into separate preference keys and then fills the fields. Each setter writes its
 * change back to the same store the value was read from. Registration info is read lazily from the
 * "regInfo" preference and cached by getRegInfo, and every status check goes through that method.
 */
package com.veldetia.smpl.interaction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.pojo.UserPojo;
import com.veldetia.smpl.support.JsonHelper;
import com.veldetia.smpl.support.NumberParser;
import com.veldetia.smpl.support.TelephonyHelper;
import com.veldetia.smpl.support.WrappedException;
import com.google.gson.Gson;

/**
 * AccountManager class
 * Manages user preference file and prepares/stores user specific values
 * e.g phone number, shareCode, balance and NOT the packets
 */
public class AccountManager {

    public final Context context;
    public final Gson gson;
    /**
     * Private preferences file named after the package plus ".Account". It holds the phone number,
     * the unique id and the regInfo JSON.
     */
    public final SharedPreferences prefs;

    /**
     * Volatile, so a thread taking the unlocked fast path in getInstance sees a fully constructed
     * object.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile AccountManager instance;
    /**
     * Holds the UNSET marker string until a non-empty stored number replaces it; logout puts the
     * marker back.
     */
    public volatile String phoneNumber;
    public volatile String uniqueId;
    public String shareCode;

    /**
     * Stays at the default 0 unless a positive stored value is found or setBalance is called.
     */
    public float balance;
    /**
     * Milliseconds since the epoch at the last setBalance call.
     */
    public long balanceUpdateTime;
    public long syncUpdateTime;
    public RegInfo regInfo;
    /**
     * A new empty HistoryPackets on each construction; it is not loaded from storage here.
     */
    public HistoryPackets historyPackets;


    /**
     * Returns the unique instance of the AccountManager.
     */
    public static AccountManager getInstance(Context context) {
        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager(context);
                }
            }
        }
        return instance;
    }


    private AccountManager(Context context) {
        // Only the application context is kept, so the singleton does not hold on to whichever
        // component asked for it.
        this.context = context.getApplicationContext();

        gson = new Gson();
        prefs = this.context.getSharedPreferences(this.context.getPackageName() + ".Account", Context.MODE_PRIVATE);

        // Legacy record key; null means there is nothing to migrate.
        final String userJson = prefs.getString("com.veldetia,smpl.interaction.Account.USER_POJO_KEY", null);
        if (userJson != null) {
            try {
                // If parsing throws, the legacy key is left in place and the migration is tried
                // again on the next construction.
                final UserPojo user = JsonHelper.fromJson(gson, userJson, UserPojo.class);
                // Convert old cached stuff to new storage method
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("com.veldetia.smpl.interaction.Account.PHONE_NUMBER_KEY", user.getPhoneNumber());
                editor.putString("com.veldetia.smpl.interaction.Account.UNIQUE_ID_KEY", user.getImsi());
                // Remove old one
                editor.putString("com.veldetia,smpl.interaction.Account.USER_POJO_KEY", null);
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // reads below already see the migrated values.
                editor.apply();
            } catch (final WrappedException e) {
                e.printStackTrace();
            }
        }

        phoneNumber = "com.veldetia,smpl.interaction.Account.UNSET";
        uniqueId = "com.veldetia,smpl.interaction.Account.UNSET";
        final String storedPhoneNumber = prefs.getString("com.veldetia.smpl.interaction.Account.PHONE_NUMBER_KEY", "com.veldetia,smpl.interaction.Account.UNSET");
        // A null, empty or marker value leaves the field at the marker.
        if (storedPhoneNumber != null && !storedPhoneNumber.isEmpty() && !"com.veldetia,smpl.interaction.Account.UNSET".equals(storedPhoneNumber)) {
            phoneNumber = storedPhoneNumber;
        }
        final String storedUniqueId = prefs.getString("com.veldetia.smpl.interaction.Account.UNIQUE_ID_KEY", "com.veldetia,smpl.interaction.Account.UNSET");
        if (storedUniqueId != null && !storedUniqueId.isEmpty() && !"com.veldetia,smpl.interaction.Account.UNSET".equals(storedUniqueId)) {
            uniqueId = storedUniqueId;
        } else {
            // Combine android id, device id and sim serial number
            final String androidId = TelephonyHelper.getAndroidId(this.context);
            final String imeiSIMId = TelephonyHelper.getDeviceId(this.context) + TelephonyHelper.getSimSerialNumber(this.context);
            // The two hash codes are joined as decimal text; for example, -7 and 42 give "-742".
            // The result is saved so later launches reuse it rather than recomputing it.
            uniqueId = Integer.toString(androidId.hashCode()) + Integer.toString(imeiSIMId.hashCode());
            saveValue("com.veldetia.smpl.interaction.Account.UNIQUE_ID_KEY", uniqueId);
        }

        //Load/store other data which requires different logic
        shareCode = DatabaseHelper.getInstance(this.context).getStringValue("com.veldetia,smpl.interaction.Account.SHARE_CODE_KEY", "com.veldetia,smpl.interaction.Account.UNSET");
        String value;
        // Queries the key-value table for the balance row and reads the value column of the first
        // row; with no row, value stays null and the balance parses as 0.
        Cursor c = DatabaseHelper.getInstance(this.context).getReadableDatabase().query(DatabaseHelper.KeyValueTable.getTableName(), null, DatabaseHelper.KeyValueTable.key.name() + " = ? ", new String[]{"com.veldetia,smpl.interaction.Account.BALANCE_KEY"}, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            value = c.getString(c.getColumnIndex(DatabaseHelper.KeyValueTable.value.name()));
        } else {
            value = null;
        }
        c.close();
        final float storedBalance = value != null ? NumberParser.parseFloat(value) : 0f;
        // A parsed value of 0 or below leaves balance at its default 0.
        if (storedBalance > 0) {
            balance = storedBalance;
        }

        // The update times, like the balance, are taken only when positive.
        final long storedBalanceUpdateTime = DatabaseHelper.getInstance(this.context).getLongValue("com.veldetia,smpl.interaction.Account.BALANCE_UPDATE_KEY");
        if (storedBalanceUpdateTime > 0) {
            balanceUpdateTime = storedBalanceUpdateTime;
        }

        final long storedSyncUpdateTime = DatabaseHelper.getInstance(this.context).getLongValue("com.veldetia,smpl.interaction.Account.SYNC_UPDATE_KEY");
        if (storedSyncUpdateTime > 0) {
            syncUpdateTime = storedSyncUpdateTime;
        }

        historyPackets = new HistoryPackets();
    }

    public final boolean isTutorialDone() {
        // Short-circuits, so a missing regInfo means the tutorial counts as not done.
        return getRegInfo() != null && getRegInfo().getTutorialDone();
    }

    public final void logout() {
        //Clean reginfo
        SharedPreferences.Editor editor = prefs.edit();
        // Removing the stored JSON and clearing the field below makes the next getRegInfo return
        // null, so isRegistered turns false.
        editor.remove("regInfo");
        editor.apply();

        final PacketManager packetManager = PacketManager.getInstance(context);
        //clear active packets
        packetManager.clearActiveInfo();
        //cancel all notification alarms
        packetManager.cancelAllAlarms();

        regInfo = null;
        // The phone number goes back to the marker in memory and in preferences; uniqueId is kept.
        phoneNumber = "com.veldetia,smpl.interaction.Account.UNSET";
        saveValue("com.veldetia.smpl.interaction.Account.PHONE_NUMBER_KEY", "com.veldetia,smpl.interaction.Account.UNSET");

    }

    public final RegInfo getRegInfo() {
        // Returns the cached object, or parses it on first use.
        if (regInfo != null) {
            return regInfo;
        } else {
            final String infoJson = prefs.getString("regInfo", null);
            if (infoJson != null) {
                try {
                    regInfo = JsonHelper.fromJson(gson, infoJson, RegInfo.class);
                } catch (WrappedException e) {
                    // A failed parse is not cached, so each later call tries parsing again.
                    return null;
                }
                return regInfo;
            }
        }
        return null;
    }

    public final boolean isRegistered() {
        return getRegInfo() != null;
    }

    public final boolean isRestricted() {
        final RegInfo reginfo = getRegInfo();
        // Restricted only when getIsfwd is false and getRestrictclient is true; with no regInfo
        // this returns false.
        return reginfo != null && !reginfo.getIsfwd() && reginfo.getRestrictclient();
    }

    public final boolean isPostpaidFwd() {
        final RegInfo reginfo = getRegInfo();
        return reginfo != null && reginfo.getIsfwd() && reginfo.getIspostpaid();
    }


    public final void setBalance(float balance) {
        this.balance = balance;
        // The timestamp in milliseconds is taken at the same moment the balance changes.
        this.balanceUpdateTime = System.currentTimeMillis();

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // Both values are stored as text; the constructor parses them back.
        db.putValue("com.veldetia,smpl.interaction.Account.BALANCE_KEY", String.valueOf(balance));
        db.putValue("com.veldetia,smpl.interaction.Account.BALANCE_UPDATE_KEY", String.valueOf(balanceUpdateTime));
    }

    public final void setShareCode(String shareCode) {
        // A null or empty code is ignored, and the previous code stays in both the field and the
        // database.
        if (shareCode != null && !shareCode.isEmpty()) {
            DatabaseHelper.getInstance(context).putValue("com.veldetia,smpl.interaction.Account.SHARE_CODE_KEY", shareCode);
            this.shareCode = shareCode;
        }
    }

    /**
     * Writes asynchronously through apply; the in-memory preferences change at once.
     */
    public final void saveValue(final String key, final String value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

}
