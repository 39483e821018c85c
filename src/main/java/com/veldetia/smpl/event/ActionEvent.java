/*
 * Event that carries one ActionType constant naming a request, its outcome or a UI trigger;
 * subscribers switch on the stored type.
 */
package com.veldetia.smpl.event;

public class ActionEvent extends BaseEvent
{
    /**
     * Only an ActionType is accepted here, so handlers can cast type back to it.
     */
    public ActionEvent(ActionType type)
    {
        super(type);
    }

    /**
     * Constants are grouped by area, many as a request followed by SUCCESS and FAILED outcomes.
     * UserBehaviour reacts to TOP_UP_SUCCESS, SYNC_SUCCESS, BALANCE_SUCCESS and BUY_SUCCESS, and
     * posts DISABLE_QUICK_BUY, TOP_UP_AFTER_QUICK_BUY_DISMISSAL and TRIGGER_USER_FEEDBACK.
     */
    public enum ActionType
    {
        DATA_REQ,
        INVALID_OPERATOR,
        UNREGISTERED_SIM,

        SYNC,
        OPTIONAL_SYNC,
        FULL_SYNC,
        SYNC_SUCCESS,
        FULL_SYNC_FAILED,
        SYNC_FAILED,
        POKES_UPDATED,
        UPLOAD,
        UPLOAD_NOW,
        UPLOAD_SUCCESS,
        UPLOAD_FAILED,
        BUY_DELAYED,
        BUY_SUCCESS,
        BUY_FAILED,
        TOP_UP,
        TOP_UP_SUCCESS,
        TOP_UP_FAILED,

        SHARE_CODE,
        SHARE_CODE_SUCCESS,
        SHARE_CODE_FAILED,
        SHARE_REDEEM_SUCCESS,
        SHARE_REDEEM_FAILED,
        BALANCE,
        BALANCE_SUCCESS,
        BALANCE_FAILED,
        HISTORY,
        HISTORY_SUCCESS,
        HISTORY_FAILED,

        TEC_GET_HASH,
        TEC_GET_HASH_SUCCESS,
        TEC_GET_HASH_FAILED,
        TEC_SET_HASH_SUCCESS,
        TEC_SET_HASH_FAILED,

        REGISTRATION_FLOW_COMPLETED,
        REGISTRATION_FLOW_INTERRUPTED,
        REGISTRATION_FLOW_WIFI_CHECKED,
        REG_KEY_STORED,
        UNREG_CLIENT,
        UNREG_CLIENT_SUCCESS,
        UNREG,
        UNREG_SUCCESS,
        UNREG_FAILED,
        SIM_CHECK,
        SIM_CHECKED,

        CLOSE_PURCHASE_DIALOG,
        DATA_PACKET_REPLACEMENT_DIALOG,
        PERMISSIONS_ESSENTIALS_GRANTED,
        NOTIFY_POKE_AFTER_DND,

        TOP_UP_AFTER_QUICK_BUY_DISMISSAL,
        DISABLE_QUICK_BUY,
        TRIGGER_USER_FEEDBACK,
        NEW_REWARDS,
        NEW_REFUNDS,

        APPLICATION_FOREGROUND,
        APPLICATION_BACKGROUND,
        QUICK_BUY_CONFIGURATION_CHANGED
    }
}
