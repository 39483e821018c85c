/*
 * Keeps the app's SQLite store: one shared helper creates eight tables, rewrites whole tables from
 * model objects and reads them back as new model objects. Each table is described by an enum whose
 * constant names are the column names, and list or object fields are stored as Gson JSON text.
 * Version numbers and a hash for the config, roaming rate and client property data are cached in
 * static fields, so a save is skipped when nothing newer arrives; the constructor and the get
 * methods refresh those caches from stored rows. A key-value table holds loose settings and,
 * unlike the data tables, is not dropped by a schema upgrade.
 */
package com.veldetia.smpl.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veldetia.smpl.pojo.AvailabilityItem;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ClientProperties;
import com.veldetia.smpl.pojo.ConfigItem;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.PokeAction;
import com.veldetia.smpl.pojo.PokeLang;
import com.veldetia.smpl.pojo.PropertyItem;
import com.veldetia.smpl.pojo.RoamingRate;
import com.veldetia.smpl.pojo.TrafficPojo;
import com.veldetia.smpl.support.JsonHelper;
import com.veldetia.smpl.support.NumberParser;
import com.veldetia.smpl.support.WrappedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances are created only through getInstance because the constructor is private; the
 * SQLiteOpenHelper base opens the file lazily on the first getReadableDatabase or
 * getWritableDatabase call.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    // Database Version
    private static final int DATABASE_VERSION = 28;

    // Database Name
    private static final String DATABASE_NAME = "smpldb";

    private final long noValue = -1;

    /**
     * Set to true by onUpgrade when an open finds an older schema; the constructor clears it
     * before its first query, so an upgrade run during construction still leaves it true.
     */
    public volatile boolean upgraded;



    // Table Names
    public enum PacketTable {
        /**
         * Each constant's name is used verbatim as a column name, both in onCreate's SQL and as
         * the ContentValues and cursor keys, so renaming one changes the schema and needs a
         * DATABASE_VERSION bump.
         */
        id, title, type, availability, cost, fuq, fup, extensible, originalcost, rewards, refunds, duration, created;

        public static String getTableName() {
            return "packets";
        }
    }

    public enum PokeTable {
        /**
         * packetids, target, action and langs hold Gson JSON written by writePokes and parsed back
         * in getPokes.
         */
        id, title, type, globaldiscount, icon, packetids, target, action, priority, langs;

        public static String getTableName() {
            return "pokes";
        }
    }

    public enum ConfigTable {
        /**
         * Every row carries the version of the ClientConfig it came from, and getConfigs reads
         * that version from the first row.
         */
        version, name, value, type, enabled;

        public static String getTableName() {
            return "configs";
        }
    }

    public enum ClientPropertyTable {
        /**
         * hash repeats the ClientProperties hash on every row; the constructor and
         * getClientProperties read it back into clientHash.
         */
        hash, name, enabled;

        public static String getTableName() {
            return "clientproperty";
        }
    }

    public enum RoamingRateTable {
        /**
         * version is copied into rateVersion whenever getRoamingRate reads the row.
         */
        cost, unit, version;

        public static String getTableName() {
            return "roamingrate";
        }
    }

    public enum RewardTable {
        /**
         * Holds at most one row because saveDuration clears the table first; its duration is
         * mirrored in cachedDuration.
         */
        duration, title;

        public static String getTableName() {
            return "shareandreward";
        }
    }

    public enum TrafficTable {
        /**
         * hour and usage are declared LONG and read with getLong; hour is indexed by onCreate for
         * the per-hour lookup in getTraffic.
         */
        appPackage, hour, network, usage;

        public static String getTableName() {
            return "traffic";
        }
    }

    public enum KeyValueTable {
        /**
         * key is declared unique, so putValue's replace-on-conflict insert overwrites an existing
         * key instead of adding a second row.
         */
        key, value;

        public static String getTableName() {
            return "keyvalue";
        }
    }

    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built helper.
     */
    private volatile static DatabaseHelper instance;

    /**
     * One Gson instance serves every JSON column in both directions.
     */
    public final com.google.gson.Gson gson = new com.google.gson.Gson();

    /**
     * Mirror of the stored reward duration; "empty" means no row was found when the helper was
     * built and saveDuration has not run since.
     */
    public static String cachedDuration;

    /**
     * In-memory copy of the stored config version; it is 0 until getConfigs or a successful
     * saveConfig sets it, so the first saveConfig after start accepts any version above 0.
     */
    private static int configVersion;

    /**
     * Same rule as configVersion, for the roaming rate: 0 until getRoamingRate or saveRoamingRate
     * sets it.
     */
    private static int rateVersion;

    /**
     * Hash of the stored client properties, loaded by the constructor; saveClientProperties writes
     * only when an incoming hash differs from it.
     */
    private static String clientHash;

    /**
     * The unsynchronized read serves the common case, and the second read under the class lock
     * stops two threads that both saw null from building two helpers.
     */
    public static DatabaseHelper getInstance(final Context context) {
        DatabaseHelper localInstance = instance;
        if (localInstance == null) {
            synchronized (DatabaseHelper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DatabaseHelper(context);
                }
            }
        }
        // Returning the local copy means the volatile field is read only once on the fast path.
        return localInstance;
    }

    /**
     * Resets the static caches and then primes cachedDuration and clientHash from the first stored
     * row; the first getReadableDatabase call here opens the file, which runs onCreate or
     * onUpgrade when needed before these reads.
     */
    private DatabaseHelper(final Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // configVersion and rateVersion are not loaded here; they stay 0 until getConfigs or
        // getRoamingRate reads the tables.
        configVersion = 0;
        rateVersion = 0;
        // Cleared before the first query because that query may run onUpgrade, which sets it back
        // to true.
        upgraded = false;
        cachedDuration = "empty";

        // Only the first row is used, since saveDuration keeps the table at one row.
        final Cursor durationCursor = getReadableDatabase().query(RewardTable.getTableName(), new String[]{RewardTable.duration.name()}, null, null, null, null, null);
        if (durationCursor != null && durationCursor.getCount() > 0) {
            durationCursor.moveToFirst();
            cachedDuration = durationCursor.getString(durationCursor.getColumnIndex(RewardTable.duration.name()));
        }
        durationCursor.close();

        clientHash = "empty";
        // saveClientProperties tags every row with the same hash, so the first row is enough.
        final Cursor hashCursor = getReadableDatabase().query(ClientPropertyTable.getTableName(), new String[]{ClientPropertyTable.hash.name()}, null, null, null, null, null);
        if (hashCursor != null && hashCursor.getCount() > 0) {
            hashCursor.moveToFirst();
            clientHash = hashCursor.getString(hashCursor.getColumnIndex(ClientPropertyTable.hash.name()));
        }
        hashCursor.close();
    }

    /**
     * Every statement uses IF NOT EXISTS, which lets onUpgrade call this after dropping tables
     * while the keyvalue table, never dropped, is left with its rows.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        String tableCreation = "CREATE TABLE IF NOT EXISTS " + PacketTable.getTableName() + " ( " + PacketTable.id +
                " TEXT , " + PacketTable.title + " TEXT , " + PacketTable.type + " TEXT , " + PacketTable.availability +
                " TEXT , " + PacketTable.cost + " REAL , " + PacketTable.fuq + " INTEGER , " + PacketTable.fup +
                " INTEGER , " + PacketTable.extensible + " INTEGER , " + PacketTable.originalcost + " REAL , " +
                PacketTable.rewards + " INTEGER , " + PacketTable.refunds + " INTEGER , " + PacketTable.duration +
                " TEXT, " + PacketTable.created + " TEXT )";
        // create packet table
        db.execSQL(tableCreation);

        // usage defaults to 0 when a row is inserted without it.
        tableCreation = "CREATE TABLE IF NOT EXISTS "+ TrafficTable.getTableName() + " ( " + TrafficTable.appPackage +
                " TEXT , " + TrafficTable.hour + " LONG , " + TrafficTable.network + " TEXT , " + TrafficTable.usage +
                " LONG DEFAULT 0 )";
        // create traffic table
        db.execSQL(tableCreation);

        // The index is named hour_idx and backs getTraffic's equality lookup on hour.
        tableCreation = "CREATE INDEX IF NOT EXISTS " + TrafficTable.hour.name() + "_idx" + " ON " +
                TrafficTable.getTableName() + "(" + TrafficTable.hour + ")";
        db.execSQL(tableCreation);

        tableCreation = "CREATE TABLE IF NOT EXISTS "+ PokeTable.getTableName() + " ( " + PokeTable.id + " TEXT , " +
                PokeTable.title + " TEXT , " + PokeTable.type + " TEXT , " + PokeTable.globaldiscount +" INTEGER , " +
                PokeTable.icon  + " TEXT , " + PokeTable.packetids + " TEXT , " + PokeTable.target + " TEXT , " +
                PokeTable.action + " TEXT , " + PokeTable.priority + " INTEGER , " + PokeTable.langs + " TEXT )";
        // create pokes table
        db.execSQL(tableCreation);

        // version is declared TEXT although saveConfig puts an int; getConfigs reads it back with
        // getInt, which parses the stored text.
        tableCreation = "CREATE TABLE IF NOT EXISTS " + ConfigTable.getTableName() + " ( " + ConfigTable.version +
                " TEXT , " + ConfigTable.name + " TEXT , " + ConfigTable.value + " TEXT , " + ConfigTable.type +
                " TEXT , " + ConfigTable.enabled + " INTEGER )";
        // create config table
        db.execSQL(tableCreation);

        tableCreation = "CREATE TABLE IF NOT EXISTS " + ClientPropertyTable.getTableName() + " ( " +
                ClientPropertyTable.hash + " TEXT , " + ClientPropertyTable.name + " TEXT , " +
                ClientPropertyTable.enabled + " INTEGER )";
        // create client properties table
        db.execSQL(tableCreation);

        tableCreation = "CREATE TABLE IF NOT EXISTS " + RoamingRateTable.getTableName() + " ( " +
                RoamingRateTable.cost + " REAL , " + RoamingRateTable.unit + " TEXT , " +
                RoamingRateTable.version + " INTEGER )";
        // create roaming rate table
        db.execSQL(tableCreation);

        tableCreation = "CREATE TABLE IF NOT EXISTS " + RewardTable.getTableName() + " ( " +
                RewardTable.duration + " TEXT , " + RewardTable.title + " TEXT )";
        // create share and reward table
        db.execSQL(tableCreation);

        // Unlike the other tables, this one is not in onUpgrade's drop list, so its contents
        // outlive a schema change.
        tableCreation = "CREATE TABLE IF NOT EXISTS " + KeyValueTable.getTableName() + " ( " +
                KeyValueTable.key + " TEXT unique, " + KeyValueTable.value + " TEXT )";
        // create key-value table
        db.execSQL(tableCreation);
    }

    /**
     * Discards the data tables instead of migrating them, so their rows are lost on upgrade.
     * Example: a file at version 27 opened with version 28 loses packets, traffic, pokes, configs,
     * clientproperty, roamingrate and shareandreward, while keyvalue keeps its rows.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (newVersion > oldVersion) {
            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + PacketTable.getTableName());

            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + TrafficTable.getTableName());

            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + PokeTable.getTableName());

            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + ConfigTable.getTableName());

            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + ClientPropertyTable.getTableName());

            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + RoamingRateTable.getTableName());

            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + RewardTable.getTableName());

            // Create tables again
            onCreate(db);

            // Lets callers see that cached rows were discarded during this open.
            upgraded = true;
        }
    }

    /**
     * Delegates straight to writePokes.
     */
    public final void savePokes(final List<Poke> pokes) {
            writePokes(pokes);
    }

    /**
     * Replaces the whole pokes table: a null list leaves it untouched, while an empty list clears
     * it. Rows are written one insert at a time with no surrounding transaction.
     */
    public final void writePokes(final List<Poke> pokes) {
        if (pokes != null) {
            final SQLiteDatabase db = getWritableDatabase();
            db.delete(PokeTable.getTableName(), null, null);
            // One ContentValues is reused; every key is put again on each pass, so no value
            // carries over from the previous poke.
            final ContentValues values = new ContentValues();
            for (final Poke poke : pokes) {
                values.put(PokeTable.id.name(), poke.getId());
                values.put(PokeTable.title.name(), poke.getTitle());
                values.put(PokeTable.type.name(), poke.getType());
                values.put(PokeTable.globaldiscount.name(), poke.getGlobaldiscount());
                values.put(PokeTable.icon.name(), poke.getIcon());
                values.put(PokeTable.priority.name(), poke.getPriority());
                // If any of the four JSON fields fails to serialize, that poke is skipped and not
                // stored at all.
                try {
                    values.put(PokeTable.packetids.name(), JsonHelper.toJson(gson, poke.getPacketids(), new com.google.gson.reflect.TypeToken<List<String>>() {
                    }.getType()));
                    values.put(PokeTable.target.name(), JsonHelper.toJson(gson, poke.getTargets(), new com.google.gson.reflect.TypeToken<List<String>>() {
                    }.getType()));
                    values.put(PokeTable.action.name(), JsonHelper.toJson(gson, poke.getAction(), new com.google.gson.reflect.TypeToken<PokeAction>() {
                    }.getType()));
                    values.put(PokeTable.langs.name(), JsonHelper.toJson(gson, poke.getPokeLangs(), new com.google.gson.reflect.TypeToken<List<PokeLang>>() {
                    }.getType()));
                } catch (final WrappedException e) {
                    continue;
                }
                // No pokes column is unique, so CONFLICT_REPLACE acts as a plain insert here.
                db.insertWithOnConflict(PokeTable.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

        }
    }

    /**
     * Writes only a config whose version beats configVersion and that has at least one item.
     * Example: with configVersion 3, version 3 is ignored, while version 4 with two items replaces
     * the table with two rows tagged 4 and sets configVersion to 4. A newer config with an empty
     * list changes neither the table nor configVersion.
     */
    public final void saveConfig(final ClientConfig config) {
        if (config != null && config.getVersion() > configVersion) {
            if (config.getConfigs() != null && !config.getConfigs().isEmpty()) {
                final SQLiteDatabase db = getWritableDatabase();
                // Old rows are deleted first, so after a save the table holds a single config
                // version.
                db.delete(ConfigTable.getTableName(), null, null);
                final ContentValues values = new ContentValues();
                // Updated before the loop so every row is tagged with the new version.
                configVersion = config.getVersion();
                for (final ConfigItem configItem : config.getConfigs()) {
                    values.put(ConfigTable.version.name(), configVersion);
                    values.put(ConfigTable.name.name(), configItem.getName());
                    values.put(ConfigTable.value.name(), configItem.getValue());
                    values.put(ConfigTable.type.name(), configItem.getType());
                    // Booleans are stored as 1 or 0, and getConfigs maps only 1 back to true.
                    values.put(ConfigTable.enabled.name(), configItem.getEnabled() ? 1 : 0);
                    db.insertWithOnConflict(ConfigTable.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        }
    }

    /**
     * Overwrites the single reward row and the cachedDuration mirror with no version or equality
     * check.
     */
    public final void saveDuration(final String duration, final String title) {
            final SQLiteDatabase db = getWritableDatabase();
            db.delete(DatabaseHelper.RewardTable.getTableName(), null, null);
            final ContentValues values = new ContentValues();
        cachedDuration = duration;
            values.put(DatabaseHelper.RewardTable.duration.name(), duration);
            values.put(DatabaseHelper.RewardTable.title.name(), title);
            db.insertWithOnConflict(DatabaseHelper.RewardTable.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Skips input with a null hash, a hash equal to clientHash, or no properties. Example: stored
     * hash "a1" and incoming "b2" with three items replace the table with three rows, each tagged
     * "b2", and set clientHash to "b2".
     */
    public final void saveClientProperties(final ClientProperties properties) {
        if (properties != null && properties.getHash() != null && !properties.getHash().equals(clientHash)) {
            if (properties.getProperties() != null && !properties.getProperties().isEmpty()) {
                final SQLiteDatabase db = getWritableDatabase();
                db.delete(ClientPropertyTable.getTableName(), null, null);
                final ContentValues values = new ContentValues();
                clientHash = properties.getHash();
                for (final PropertyItem property : properties.getProperties()) {
                    values.put(ClientPropertyTable.hash.name(), clientHash);
                    values.put(ClientPropertyTable.name.name(), property.getName());
                    values.put(ClientPropertyTable.enabled.name(), property.isEnabled() ? 1 : 0);
                    db.insertWithOnConflict(ClientPropertyTable.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        }
    }

    /**
     * Only a newer version is written, as in saveConfig; the table keeps one row.
     */
    public final void saveRoamingRate(final RoamingRate roamingRate) {
        // rateVersion is 0 after construction until getRoamingRate runs, so the first save after
        // start accepts any version above 0.
        if (roamingRate != null && roamingRate.getVersion() > rateVersion) {
            final SQLiteDatabase db = getWritableDatabase();
            db.delete(RoamingRateTable.getTableName(), null, null);
            final ContentValues values = new ContentValues();
            rateVersion = roamingRate.getVersion();
            values.put(RoamingRateTable.cost.name(), roamingRate.getCost());
            values.put(RoamingRateTable.unit.name(), roamingRate.getUnit());
            values.put(RoamingRateTable.version.name(), rateVersion);
            db.insertWithOnConflict(RoamingRateTable.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * The availability column's JSON text, read back by getPackets; null when it cannot be
     * serialized.
     */
    public final String serializeAvailability(final List<AvailabilityItem> availability) {
        // Uses the same List<AvailabilityItem> type token as getPackets, so the text parses back
        // to the same list type.
        try {
            return JsonHelper.toJson(gson, availability, new com.google.gson.reflect.TypeToken<List<AvailabilityItem>>() {
            }.getType());
        } catch (final WrappedException e) {
            return null;
        }
    }

    /**
     * Reads every packets row into a new list; an empty table gives an empty list.
     */
    public final List<Packet> getPackets() {
        final List<Packet> packets = new ArrayList<>();
        // A null column list selects every column, and each value is then found by name, so the
        // column order in onCreate does not matter here.
        final Cursor cursor = getReadableDatabase().query(PacketTable.getTableName(), null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                final Packet packet = new Packet();
                packet.setId(cursor.getString(cursor.getColumnIndex(PacketTable.id.name())));
                packet.setTitle(cursor.getString(cursor.getColumnIndex(PacketTable.title.name())));
                packet.setType(cursor.getString(cursor.getColumnIndex(PacketTable.type.name())));
                // A bad availability JSON does not drop the packet; it gets an empty availability
                // list instead.
                try {
                    packet.setAvailability((List<AvailabilityItem>) JsonHelper.fromJson(gson,
                            cursor.getString(cursor.getColumnIndex(PacketTable.availability.name())), new com.google.gson.reflect.TypeToken<List<AvailabilityItem>>() {
                            }.getType()));
                } catch (final WrappedException e) {
                    packet.setAvailability(new ArrayList<AvailabilityItem>());
                }
                packet.setCost(cursor.getFloat(cursor.getColumnIndex(PacketTable.cost.name())));
                packet.setFuq(cursor.getInt(cursor.getColumnIndex(PacketTable.fuq.name())));
                packet.setFup(cursor.getInt(cursor.getColumnIndex(PacketTable.fup.name())));
                // extensible is true only when the stored integer is exactly 1.
                packet.setExtensible(cursor.getInt(cursor.getColumnIndex(PacketTable.extensible.name())) == 1);
                packet.setOriginalcost(cursor.getFloat(cursor.getColumnIndex(PacketTable.originalcost.name())));
                packet.setRewards(cursor.getInt(cursor.getColumnIndex(PacketTable.rewards.name())));
                packet.setRefunds(cursor.getInt(cursor.getColumnIndex(PacketTable.refunds.name())));
                packet.setDuration(cursor.getString(cursor.getColumnIndex(PacketTable.duration.name())));
                packet.setCreated(cursor.getString(cursor.getColumnIndex(PacketTable.created.name())));
                packets.add(packet);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return packets;
    }

    /**
     * Reads all pokes rows; a row whose JSON columns fail to parse is left out of the result.
     */
    public final List<Poke> getPokes() {
        final List<Poke> pokes = new ArrayList<>();
        final Cursor cursor = getReadableDatabase().query(PokeTable.getTableName(), null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                final Poke poke = new Poke();
                poke.setId(cursor.getString(cursor.getColumnIndex(PokeTable.id.name())));
                poke.setTitle(cursor.getString(cursor.getColumnIndex(PokeTable.title.name())));
                poke.setType(cursor.getString(cursor.getColumnIndex(PokeTable.type.name())));
                poke.setGlobaldiscount(cursor.getInt(cursor.getColumnIndex(PokeTable.globaldiscount.name())));
                poke.setIcon(cursor.getString(cursor.getColumnIndex(PokeTable.icon.name())));
                poke.setPriority(cursor.getInt(cursor.getColumnIndex(PokeTable.priority.name())));
                try {
                    poke.setPacketids((List<String>) JsonHelper.fromJson(gson, cursor.getString(cursor.getColumnIndex(PokeTable.packetids.name())), new com.google.gson.reflect.TypeToken<List<String>>() {
                    }.getType()));
                    poke.setTargets((List<String>) JsonHelper.fromJson(gson, cursor.getString(cursor.getColumnIndex(PokeTable.target.name())), new com.google.gson.reflect.TypeToken<List<String>>() {
                    }.getType()));
                    poke.setAction((PokeAction) JsonHelper.fromJson(gson, cursor.getString(cursor.getColumnIndex(PokeTable.action.name())), new com.google.gson.reflect.TypeToken<PokeAction>() {
                    }.getType()));
                    poke.setPokeLangs((List<PokeLang>) JsonHelper.fromJson(gson, cursor.getString(cursor.getColumnIndex(PokeTable.langs.name())), new com.google.gson.reflect.TypeToken<List<PokeLang>>() {
                    }.getType()));
                } catch (final WrappedException e) {
                    // continue in a do-while jumps to the moveToNext condition, so the loop still
                    // advances past the bad row.
                    continue;
                }
                pokes.add(poke);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return pokes;
    }

    /**
     * Besides returning the items, refreshes configVersion from the first row, so later saveConfig
     * calls compare against the stored version rather than 0; an empty table leaves configVersion
     * unchanged.
     */
    public final List<ConfigItem> getConfigs() {
        final List<ConfigItem> configItems = new ArrayList<>();
        final Cursor cursor = getReadableDatabase().query(ConfigTable.getTableName(), null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.isFirst()) {
                    configVersion = cursor.getInt(cursor.getColumnIndex(ConfigTable.version.name()));
                }
                final ConfigItem configItem = new ConfigItem();
                configItem.setName(cursor.getString(cursor.getColumnIndex(ConfigTable.name.name())));
                configItem.setValue(cursor.getString(cursor.getColumnIndex(ConfigTable.value.name())));
                configItem.setType(cursor.getString(cursor.getColumnIndex(ConfigTable.type.name())));
                configItem.setEnabled(cursor.getInt(cursor.getColumnIndex(ConfigTable.enabled.name())) == 1);
                configItems.add(configItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return configItems;
    }

    /**
     * Returns a RoamingRate fresh from its no-argument constructor when the table is empty;
     * otherwise fills it from the first row and copies that row's version into rateVersion.
     */
    public final RoamingRate getRoamingRate() {

        final RoamingRate roamingRate = new RoamingRate();
        final Cursor cursor = getReadableDatabase().query(RoamingRateTable.getTableName(), null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            rateVersion = cursor.getInt(cursor.getColumnIndex(RoamingRateTable.version.name()));
            roamingRate.setVersion(rateVersion);
            roamingRate.setCost(cursor.getFloat(cursor.getColumnIndex(RoamingRateTable.cost.name())));
            roamingRate.setUnit(cursor.getString(cursor.getColumnIndex(RoamingRateTable.unit.name())));

        }
        cursor.close();
        return roamingRate;
    }

    /**
     * Also refreshes clientHash from the first row; an empty table leaves clientHash as it was.
     */
    public final List<PropertyItem> getClientProperties() {
        final List<PropertyItem> properties = new ArrayList<>();
        final Cursor cursor = getReadableDatabase().query(ClientPropertyTable.getTableName(), null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.isFirst()) {
                    clientHash = cursor.getString(cursor.getColumnIndex(ClientPropertyTable.hash.name()));
                }
                final PropertyItem property = new PropertyItem();
                property.setName(cursor.getString(cursor.getColumnIndex(ClientPropertyTable.name.name())));
                property.setEnabled(cursor.getInt(cursor.getColumnIndex(ClientPropertyTable.enabled.name())) == 1);
                properties.add(property);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return properties;
    }

    /**
     * Builds the full packet list only to count it, so its cost grows with the table.
     */
    public final boolean hasPackets() {
        return getPackets().size() > 0;
    }

    /**
     * Reports the in-memory cache, which is 0 until getConfigs or saveConfig has run in this
     * process.
     */
    public static int getConfigVersion() {
        return configVersion;
    }

    public static String getDuration() {
        return cachedDuration;
    }

    /**
     * "empty" when no property row existed at construction and no saveClientProperties or
     * getClientProperties call has loaded a hash since.
     */
    public static String getClientHash() {
        return clientHash;
    }

    /**
     * Returns every traffic row for exactly one hour value. The hour is bound as a string, but the
     * column's LONG declaration gives it numeric affinity in SQLite, so the match is numeric.
     */
    public final ArrayList<TrafficPojo> getTraffic(final long hour) {
        final ArrayList<TrafficPojo> trafficPojos = new ArrayList<>();
        final Cursor cursor = getReadableDatabase().query(TrafficTable.getTableName(), null, TrafficTable.hour.name() +
                " = ? ", new String[] {String.valueOf(hour)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                final TrafficPojo trafficPojo = new TrafficPojo();
                trafficPojo.setPackageName(cursor.getString(cursor.getColumnIndex(TrafficTable.appPackage.name())));
                trafficPojo.setNetwork(cursor.getString(cursor.getColumnIndex(TrafficTable.network.name())));
                trafficPojo.setHour(cursor.getLong(cursor.getColumnIndex(TrafficTable.hour.name())));
                trafficPojo.setUsage(cursor.getLong(cursor.getColumnIndex(TrafficTable.usage.name())));
                trafficPojos.add(trafficPojo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return trafficPojos;
    }

    /**
     * Inserts a new key or, through the unique key column, replaces the existing row for that key.
     */
    public final void putValue(final String key, final String value) {
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(KeyValueTable.key.name(), key);
        values.put(KeyValueTable.value.name(), value);
        db.insertWithOnConflict(KeyValueTable.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns 0 when the key is absent; otherwise the stored text is handed to
     * NumberParser.parseLong.
     */
    public final long getLongValue(final String key) {
        String value = null;
        final Cursor cursor = getReadableDatabase().query(KeyValueTable.getTableName(), null, KeyValueTable.key.name() + " = ? ", new String[]{key}, null, null, null);
        // key is unique, so at most one row can match.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex(KeyValueTable.value.name()));
        }
        cursor.close();
        return value != null ? NumberParser.parseLong(value) : 0L;
    }

    /**
     * Returns defaultValue when the key is absent, and passes it to NumberParser.parseIntOrDefault
     * along with any stored text.
     */
    public final int getIntValue(final String key, final int defaultValue) {
        String value = null;
        final Cursor cursor = getReadableDatabase().query(KeyValueTable.getTableName(), null, KeyValueTable.key.name() + " = ? ", new String[]{key}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex(KeyValueTable.value.name()));
        }
        cursor.close();
        return value != null ? NumberParser.parseIntOrDefault(value, defaultValue) : defaultValue;
    }

    /**
     * Returns the stored text unchanged, or defaultValue when the key is absent or its stored
     * value is null.
     */
    public final String getStringValue(final String key, final String defaultValue) {
        String value = null;
        final Cursor cursor = getReadableDatabase().query(KeyValueTable.getTableName(), null, KeyValueTable.key.name() + " = ? ", new String[]{key}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex(KeyValueTable.value.name()));
        }
        cursor.close();
        return value != null ? value : defaultValue;
    }
}
