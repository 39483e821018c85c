/*
 * Defines small value classes used as event payloads, each constructor copying its arguments into
 * public fields without any checks. Several carry a nested enum or int constant set naming the
 * kind of event, and subscribers tell events apart by that kind field. TrafficUsage is the only
 * one that transforms its input, turning a list of TrafficPojo into records with string-valued
 * usage. Most fields are final, but CountedLabel.count and ModeSelector.mode can be reassigned
 * after construction.
 */
package com.veldetia.smpl.interaction;

import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.pojo.MetaInfo;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.TrafficPojo;

import java.util.ArrayList;
import java.util.List;

public final class InteractionModels {

    public static class PacketWithMeta {
        public final Packet packet;
        public final MetaInfo meta;

        public PacketWithMeta(Packet p, MetaInfo m) {
            packet = p;
            meta = m;
        }
    }

    public static class DeviceHolder {
        public final DeviceInfo device;

        public DeviceHolder(DeviceInfo d) {
            device = d;
        }
    }

    /**
     * Like DeviceHolder, but it also carries the msisdn string alongside the device.
     */
    public static class DeviceRecord {
        public final DeviceInfo device;
        public final String msisdn;

        public DeviceRecord(DeviceInfo d, String n) {
            device = d;
            msisdn = n;
        }
    }

    public static class NameHolder {
        public final String name;

        public NameHolder(String n) {
            name = n;
        }
    }

    /**
     * The tag field cannot be set from outside, because the only constructor stores null in it, so
     * code reading tag must expect null.
     */
    public static class PacketMeta {
        public final String name;
        public final String tag;
        public final MetaInfo meta;

        public PacketMeta(String n, MetaInfo m) {
            name = n;
            tag = null;
            meta = m;
        }
    }

    public static class ValueHolder {
        public final String value;

        public ValueHolder(String v) {
            value = v;
        }
    }

    /**
     * Carries no data, so its type alone tells subscribers what happened.
     */
    public static class EmptyMarker {
    }

    public static final class BooleanFlag {
        public final boolean enabled;

        public BooleanFlag(boolean e) {
            enabled = e;
        }
    }

    /**
     * The kind field has SIM_OP_NAMES as its only non-null value, and name and code are stored
     * unchanged.
     */
    public static final class SimOperatorInfo {
        public enum SimOperatorKind {
            SIM_OP_NAMES
        }

        public final SimOperatorKind kind;
        public final String name;
        public final String code;

        public SimOperatorInfo(SimOperatorKind k, String n, String c) {
            kind = k;
            name = n;
            code = c;
        }
    }

    public static final class FailureInfo {
        public final String message;
        public final Throwable cause;

        public FailureInfo(String m, Throwable c) {
            message = m;
            cause = c;
        }
    }

    public static final class TrafficUsage {
        /**
         * This is an inner class, not a static one, so every record holds a reference to its
         * TrafficUsage and can only be created through an enclosing instance, as the constructor
         * below does.
         */
        public final class UsageRecord {
            public final long timestamp;
            public final String packageName;
            public final String network;
            public final String usage;

            /**
             * The hour from TrafficPojo is stored as timestamp, and the numeric usage becomes its
             * decimal string, so 2048 is stored as "2048".
             */
            public UsageRecord(long ts, String pkg, String net, long usg) {
                timestamp = ts;
                packageName = pkg;
                network = net;
                usage = Long.toString(usg);
            }
        }

        /**
         * The reference is final, but the list itself stays mutable, so subscribers can still add
         * or remove records.
         */
        public final List<UsageRecord> records = new ArrayList<UsageRecord>();

        /**
         * Builds one record per pojo, in list order. An empty list leaves records empty, and a
         * null list throws NullPointerException from the loop.
         */
        public TrafficUsage(List<TrafficPojo> list) {
            for (TrafficPojo pojo : list) {
                records.add(new UsageRecord(
                        pojo.getHour(),
                        pojo.getPackageName(),
                        pojo.getNetwork(),
                        pojo.getUsage()
                ));
            }
        }
    }

    /**
     * Most activity kinds come in _IN/_OUT pairs, while the others name single actions such as
     * purchases, a balance refresh, drawer settings and feedback choices.
     */
    public static final class AnalyticsEvent {
        public enum AnalyticsEventKind {
            DRAWER_PURCHASE,
            APP_PURCHASE,
            ACTIVITY_MAIN_IN,
            ACTIVITY_MAIN_OUT,
            ACTIVITY_SELF_CARE_IN,
            ACTIVITY_SELF_CARE_OUT,
            ACTIVITY_BALANCE_PURCHASES_IN,
            ACTIVITY_BALANCE_PURCHASES_OUT,
            BALANCE_REFRESH,
            ACTIVITY_CONTACTS_IN,
            ACTIVITY_CONTACTS_OUT,
            ACTIVITY_TOP_UP_IN,
            ACTIVITY_TOP_UP_OUT,
            ACTIVITY_SHARE_IN,
            ACTIVITY_SHARE_OUT,
            ACTIVITY_REDEEM_SHARE_IN,
            ACTIVITY_REDEEM_SHARE_OUT,
            ACTIVITY_PREFERENCES_IN,
            ACTIVITY_PREFERENCES_OUT,
            SETTINGS_DRAWER_ENABLE,
            SETTINGS_DRAWER_DISABLE,
            FEEDBACK_NOT_NOW,
            FEEDBACK_NEVER,
            FEEDBACK_GPLAY,
            SHARE_INVITE_CLICKED
        }

        public final AnalyticsEventKind kind;

        public AnalyticsEvent(AnalyticsEventKind k) {
            kind = k;
        }
    }

    /**
     * The label and target fields are free strings, stored unchanged alongside the kind.
     */
    public static final class PokeEvent {
        public enum PokeEventKind {
            POKE_NOTIFICATION_SHOWN,
            POKE_NOTIFICATION_CLICKED,
            POKE_NOTIFICATION_CLICKED_ACTION,
            POKE_NOTIFICATION_CLICKED_APP,
            POKE_NOTIFICATION_CLICKED_APP_PRESELECTION,
            POKE_NOTIFICATION_DISMISSED,
            POKE_CLIENT_SHOWN,
            POKE_CLIENT_SHOWN_HIGHLIGHTED,
            POKE_CLIENT_SHOWN_NOT_HIGHLIGHTED,
            POKE_CLIENT_CLICKED,
            POKE_CLIENT_CLICKED_ACTION,
            POKE_CLIENT_CLICKED_PRESELECTION,
            POKE_CLIENT_REDEEMED,
            POKE_CLIENT_DISMISSED
        }

        public final PokeEventKind kind;
        public final String label;
        public final String target;

        public PokeEvent(PokeEventKind k, String l, String t) {
            kind = k;
            label = l;
            target = t;
        }
    }

    public static final class PermissionResult {
        public enum PermissionKind {
            PERMISSION_ALLOWED,
            PERMISSION_DENIED
        }

        public final PermissionKind kind;
        public final String detail;

        public PermissionResult(PermissionKind k, String d) {
            kind = k;
            detail = d;
        }
    }

    public static class LabelPair {
        public final String key;
        public final String value;

        public LabelPair(String k, String v) {
            key = k;
            value = v;
        }
    }

    public static final class CountedLabel {
        // Integer constants used for the count field
        public static final class CountedLabelKind {
            public static final int SINGLE = 1;
            public static final int DOUBLE = 2;
            /**
             * values() hands out a clone of this array, {1, 2}, so a caller that changes the
             * returned array cannot alter VALUES.
             */
            private static final int[] VALUES;

            static {
                VALUES = new int[]{SINGLE, DOUBLE};
            }

            public static int[] values() {
                return VALUES.clone();
            }

            /**
             * The protected constructor keeps code outside the package and subclasses from
             * creating instances, leaving the class as a holder of constants.
             */
            protected CountedLabelKind() {
            }
        }

        /**
         * Unlike label, count is not final, and neither the constructor nor the field limits it to
         * SINGLE or DOUBLE, so any int such as 0 or 5 is kept as given.
         */
        public int count;
        public final String label;

        public CountedLabel(int c, String l) {
            count = c;
            label = l;
        }
    }

    public static final class ModeSelector {
        // Integer constants used for the mode field
        public static final class SelectorMode {
            public static final int SINGLE = 1;
            public static final int DOUBLE = 2;
            private static final int[] VALUES;

            static {
                VALUES = new int[]{SINGLE, DOUBLE};
            }

            public static int[] values() {
                return VALUES.clone();
            }

            protected SelectorMode() {
            }
        }

        /**
         * This field is mutable like CountedLabel.count, and likewise it is never checked against
         * the SelectorMode constants.
         */
        public int mode;

        public ModeSelector(int m) {
            mode = m;
        }
    }

    /**
     * The kind field tells whether the error arose reading from JSON or writing to it, and detail
     * carries free text.
     */
    public static final class JsonError {
        public enum JsonErrorKind {
            FROM_JSON, TO_JSON
        }

        public final JsonErrorKind kind;
        public final String detail;

        public JsonError(JsonErrorKind k, String d) {
            kind = k;
            detail = d;
        }
    }

    public static final class RegistrationError {
        public enum RegistrationErrorKind {
            REG_ID_EMPTY
        }

        public final RegistrationErrorKind error;

        public RegistrationError(RegistrationErrorKind e) {
            error = e;
        }
    }
}
