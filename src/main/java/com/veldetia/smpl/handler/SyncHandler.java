/*
 * Applies the result of a server sync to local storage and in-memory managers, then reports
 * completion. sync replaces the packet table when the response carries packets. Through
 * DatabaseHelper it stores pokes, config, client properties, roaming rate and the share-packet
 * duration. It pushes config and properties into ConfigReader and ConfigProvider and refreshes
 * PacketManager. It then stamps the sync time on AccountManager and in the database, and either
 * queues a balance job or hands the balance to the listener. Finally it calls onNetworkResult with
 * COMPLETE and the request's key and value.
 */
package com.veldetia.smpl.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veldetia.smpl.config.ConfigProvider;
import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.database.DatabaseHelper.PacketTable;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.SmplEventListener;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.NetworkManager;
import com.veldetia.smpl.pojo.ActivePacketInfo;
import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ClientProperties;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.ShareAndReward;
import com.veldetia.smpl.pojo.SyncInfo;

import java.util.List;

/**
 * Handles synchronization operation.
 */
public final class SyncHandler {
    private final Context context;

    public SyncHandler(final Context context) {
        this.context = context.getApplicationContext();
    }

    public final void sync(SyncRequest request, NetworkManager callback, SmplEventListener eventListener) {
        final SyncInfo syncInfo = request.info;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        final List<Packet> packets = syncInfo.getPackets();
        final List<Poke> pokes = syncInfo.getPokes();
        final ClientConfig config = syncInfo.getClientConfig();
        final ClientProperties clientProperties = syncInfo.getClientProperties();

        // A null or empty packet list leaves the stored packets as they were; only a non-empty
        // list wipes the table and rewrites it.
        if (packets != null && !packets.isEmpty()) {
            // write packet info to db
            SQLiteDatabase writable = databaseHelper.getWritableDatabase();
            writable.delete(PacketTable.getTableName(), null, null);
            // One ContentValues is reused for every row; each column is put again on each pass, so
            // no value carries over from the previous packet.
            final ContentValues contentValues = new ContentValues();
            for (Packet packet : packets) {
                contentValues.put(PacketTable.id.name(), packet.getId());
                contentValues.put(PacketTable.title.name(), packet.getTitle());
                contentValues.put(PacketTable.type.name(), packet.getType());
                contentValues.put(PacketTable.cost.name(), packet.getCost());
                contentValues.put(PacketTable.fuq.name(), packet.getFuq());
                contentValues.put(PacketTable.fup.name(), packet.getFup());
                // SQLite has no boolean column type, so extensibility is stored as 1 or 0.
                contentValues.put(PacketTable.extensible.name(), packet.isExtensible() ? 1 : 0);
                contentValues.put(PacketTable.originalcost.name(), packet.getOriginalCost());
                contentValues.put(PacketTable.rewards.name(), packet.getRewards());
                contentValues.put(PacketTable.refunds.name(), packet.getRefunds());
                contentValues.put(PacketTable.duration.name(), packet.getDuration());
                contentValues.put(PacketTable.created.name(), packet.getCreated());
                contentValues.put(PacketTable.availability.name(), databaseHelper.serializeAvailability(packet.getAvailability()));
                // With CONFLICT_REPLACE, a packet id that appears twice in the list overwrites the
                // earlier row instead of failing the insert.
                writable.insertWithOnConflict(PacketTable.getTableName(), null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        databaseHelper.writePokes(pokes);
        databaseHelper.saveConfig(config);
        databaseHelper.saveClientProperties(clientProperties);
        databaseHelper.saveRoamingRate(syncInfo.getRoamingRate());

        final ShareAndReward sharePacket = syncInfo.getShareAndReward();
        // With no share packet, the duration is reset to the "empty" marker, and the write is
        // skipped when the cached value already equals that marker.
        if (sharePacket == null) {
            if (!DatabaseHelper.cachedDuration.equals("empty")) {
                databaseHelper.saveDuration("empty", "empty");
            }
        }
        if (sharePacket != null) {
            // The duration and title are written only when the duration differs from the cached
            // one, which avoids rewriting an unchanged value.
            if (!sharePacket.getDuration().equals(DatabaseHelper.cachedDuration)) {
                databaseHelper.saveDuration(sharePacket.getDuration(), sharePacket.getTitle());
            }
        }

        ConfigReader.getInstance(context).saveConfig(syncInfo.getClientConfig());
        ConfigProvider.getInstance(context).saveClientProperties(syncInfo.getClientProperties());
        // Only a request keyed with this purchase code marks the active-packet update as a
        // purchase; any other key, including null, gives false because equals is called on the
        // literal.
        final boolean isPurchase = "com.veldetia.smpl.net.NetworkRequestHandler.PURCHASE_CODE".equals(request.key);
        PacketManager.getInstance(context).updateActivePacketInfo(ActivePacketInfo.extract(syncInfo), isPurchase);
        PacketManager.getInstance(context).updatePackets(syncInfo.getPackets(), syncInfo.getPokes());

        // remember and persist the time of this sync update
        final AccountManager accountManager = AccountManager.getInstance(context);
        // The same millisecond timestamp is kept in memory on AccountManager and written to the
        // database as text; for example, 5000 is stored as "5000".
        final long syncUpdateTime = accountManager.syncUpdateTime = System.currentTimeMillis();
        DatabaseHelper.getInstance(accountManager.context).putValue("com.veldetia,smpl.interaction.Account.SYNC_UPDATE_KEY", String.valueOf(syncUpdateTime));

        final String timestamp = syncInfo.getBalanceTimestamp();
        final float balance = syncInfo.getBalance();
        // A balance without a timestamp leads to a separate balance job only for accounts that are
        // neither restricted nor postpaid-forwarded. A restricted or postpaid-forwarded account
        // falls into the else branch even with a null timestamp, so its listener receives a
        // Balance whose timestamp is null.
        if (timestamp == null && !AccountManager.getInstance(context).isRestricted()
                    && !AccountManager.getInstance(context).isPostpaidFwd()) {
            ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_BALANCE", null);
        } else {
            final Balance balanceEvent = new Balance();
            balanceEvent.setTimestamp(timestamp);
            balanceEvent.setBalance(balance);
            // The balance goes straight to the listener through a direct method call rather than
            // through the event bus.
            eventListener.onEventMainThread(balanceEvent);
        }

        // This method only ever reports COMPLETE; it never produces ERROR.
        callback.onNetworkResult(new SyncResult(SyncResult.SyncStatus.COMPLETE, request.key, request.value));
    }

    public static final class SyncResult {
        public final SyncStatus status;
        public final String key;
        public final Object value;

        private SyncResult(SyncStatus status, String key, Object value) {
            this.status = status;
            this.key = key;
            this.value = value;
        }

        public enum SyncStatus {
            COMPLETE,
            ERROR
        }
    }

    public static final class SyncRequest {
        final SyncInfo info;
        final String key;
        final Object value;

        public SyncRequest(SyncInfo info, String key, Object value) {
            this.info = info;
            this.key = key;
            this.value = value;
        }
    }
}
