/*
 * Process-wide singleton that listens on the default EventBus and tracks how the user treats quick
 * buy and purchases, saving each counter through DatabaseHelper so it survives restarts. Quick buy
 * dismissals count toward a configured limit that posts DISABLE_QUICK_BUY. Dismissals while no
 * packet is enabled also count on their own; at their limit the drawer setting can be switched
 * off, and a later successful top up, sync or balance check undoes that. Successful purchases
 * count toward a threshold that posts TRIGGER_USER_FEEDBACK. The instance receives events only
 * after getInstance has created it, since registration happens in the constructor.
 */
package com.veldetia.smpl.intelligence;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.PurchaseRequestEvent;
import com.veldetia.smpl.event.QuickBuyEvent;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.menu.SettingsActivity;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserBehaviour
{
    /**
     * Only the application context is kept, taken in the constructor, never the caller's context.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile UserBehaviour instance;
    public final Context appContext;

    private int quickBuyDismissCount = 0;
    private int lowBalanceDismissCount = 0;
    /**
     * The constructor overwrites both limits from ConfigReader; until then no count can reach
     * them.
     */
    private int quickBuyDismissLimit = Integer.MAX_VALUE;
    private int lowBalanceDismissLimit = Integer.MAX_VALUE;

    public volatile int buyCount = 0;
    public int buyCountToTriggerFeedback = Integer.MAX_VALUE;

    /**
     * True only when this class turned the drawer setting off, so only that automatic change is
     * reversed later.
     */
    private boolean quickBuyDisabledAutomatic = false;
    private boolean drawerSettingEnabled = false;

    public volatile boolean buyCountingEnabled = true;

    /**
     * Set by PurchaseRequestEvent; a wearable request leaves the previous value in place.
     */
    public boolean purchaseFromDrawer = false;

    private UserBehaviour(Context context)
    {
        appContext = context.getApplicationContext();

        // EventBus rejects registering the same subscriber twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }

        quickBuyDismissLimit =
                (Integer) ConfigReader.getInstance(appContext).getValue(R.integer.quick_buy_dismiss_count, ConfigReader.ResourceType.integer);
        lowBalanceDismissLimit =
                (Integer) ConfigReader.getInstance(appContext).getValue(R.integer.low_balance_quick_buy_dismiss_count, ConfigReader.ResourceType.integer);

        int maxBuyCountToTriggerFeedback =
                (Integer) ConfigReader.getInstance(appContext).getValue(R.integer.buy_count_to_trigger_feedback, ConfigReader.ResourceType.integer);
        // A stored threshold takes precedence; the configured buy_count_to_trigger_feedback is
        // used only when none is stored.
        buyCountToTriggerFeedback = DatabaseHelper.getInstance(appContext).getIntValue("com.veldetia.smpl.intelligence.UserBehaviour.MAX_BUY_COUNT_TO_TRIGGER_FEEDBACK",
                maxBuyCountToTriggerFeedback);

        // Counters and the automatic-disable flag load with 0 defaults, while buy counting
        // defaults to enabled (1); flags are stored as 1 or 0.
        quickBuyDismissCount = DatabaseHelper.getInstance(appContext).getIntValue("com.veldetia.smpl.intelligence.UserBehaviour.QUICK_BUY_DISMISS_COUNT", 0);
        lowBalanceDismissCount = DatabaseHelper.getInstance(appContext).getIntValue("com.veldetia.smpl.intelligence.UserBehaviour.QUICK_BUY_DISMISS_COUNT_WITH_LOW_BAL", 0);
        quickBuyDisabledAutomatic = DatabaseHelper.getInstance(appContext).getIntValue("com.veldetia.smpl.intelligence.UserBehaviour.QUICK_BUY_DISABLED_AUTOMATIC", 0) == 1;

        drawerSettingEnabled = SettingsActivity.getBooleanSetting(appContext, "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER");

        buyCount = DatabaseHelper.getInstance(appContext).getIntValue("com.veldetia.smpl.intelligence.UserBehaviour.BUY_COUNT_TO_TRIGGER_FEEDBACK", 0);
        buyCountingEnabled = DatabaseHelper.getInstance(appContext).getIntValue("com.veldetia.smpl.intelligence.UserBehaviour.COUNT_BUY", 1) == 1;
    }

    /**
     * Double-checked locking: the volatile field lets the fast path skip the lock, and the second
     * read inside the lock keeps two threads from both constructing and registering an instance.
     */
    public static UserBehaviour getInstance(Context context)
    {
        UserBehaviour result = instance;

        if (result == null)
        {
            synchronized (UserBehaviour.class)
            {
                result = instance;

                if (result == null)
                {
                    instance = result = new UserBehaviour(context);
                }
            }
        }

        return result;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QuickBuyEvent event)
    {
        switch ((QuickBuyEvent.QuickBuyAction) event.type)
        {
            case QUICK_BUY_DISMISSED:
                // With a limit of 3, the third dismissal posts DISABLE_QUICK_BUY and resets the
                // count to 0; the count is saved after every dismissal.
                ++quickBuyDismissCount;
                if (quickBuyDismissCount >= quickBuyDismissLimit)
                {
                    EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.DISABLE_QUICK_BUY));
                    quickBuyDismissCount = 0;
                }
                saveQuickBuyDismissCount(quickBuyDismissCount);

                // Counted only while no packet is enabled; reaching the low balance limit asks for
                // a top up and, if the drawer setting is on, turns it off and records that the
                // change was automatic.
                if (!PacketManager.getInstance(appContext).hasEnabledPacket())
                {
                    ++lowBalanceDismissCount;
                    if (lowBalanceDismissCount >= lowBalanceDismissLimit)
                    {
                        EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.TOP_UP_AFTER_QUICK_BUY_DISMISSAL));
                        if (SettingsActivity.getBooleanSetting(appContext, "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER"))
                        {
                            SettingsActivity.saveDrawerSetting(appContext, false);
                            quickBuyDisabledAutomatic = true;
                            saveQuickBuyDisabled(true);
                        }

                        lowBalanceDismissCount = 0;
                    }
                    saveLowBalanceDismissCount(lowBalanceDismissCount);
                }
                break;
            case TOP_UP_FAB_CLICK_ON_DRAWER:
                resetQuickBuyDismissCount();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PurchaseRequestEvent event)
    {
        switch ((PurchaseRequestEvent.PurchaseSource) event.type)
        {
            case PURCHASE_REQUEST_FROM_DRAWER:
                resetQuickBuyDismissCount();
                purchaseFromDrawer = true;
                break;

            case PURCHASE_REQUEST_FROM_APP:
                purchaseFromDrawer = false;
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActionEvent event)
    {
        switch ((ActionEvent.ActionType) event.type)
        {
            case TOP_UP_SUCCESS:
            case SYNC_SUCCESS:
            case BALANCE_SUCCESS:
                // The low balance count clears only once a packet is enabled; the drawer comes
                // back on only if it was turned off automatically and is still off.
                if (PacketManager.getInstance(appContext).hasEnabledPacket())
                {
                    lowBalanceDismissCount = 0;
                    saveLowBalanceDismissCount(lowBalanceDismissCount);

                    if (quickBuyDisabledAutomatic && !drawerSettingEnabled)
                    {
                        SettingsActivity.saveDrawerSetting(appContext, true);
                        quickBuyDisabledAutomatic = false;
                        saveQuickBuyDisabled(false);
                    }
                }
                break;
            case BUY_SUCCESS:
                // Each success adds one while counting is enabled. With a threshold of 5, the
                // fifth purchase posts the feedback trigger, and so does each later one until
                // resetBuyCount or disableBuyCounting; purchases from the drawer still count but
                // never trigger it.
                if (buyCountingEnabled)
                {
                    ++buyCount;
                    if (buyCount >= buyCountToTriggerFeedback && !purchaseFromDrawer)
                    {
                        // The no-argument Handler binds to the current thread's Looper, which is
                        // the main thread under ThreadMode.MAIN; the post waits 1200 ms.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.TRIGGER_USER_FEEDBACK));
                            }
                        }, 1200L);
                    }
                    saveBuyCount(buyCount);
                }
                break;
        }
    }

    /**
     * No thread mode is given, so EventBus delivers on the posting thread; this only mirrors the
     * drawer setting for the re-enable check.
     */
    @Subscribe
    public void onDrawerSettingChanged(InteractionModels.BooleanFlag event)
    {
        drawerSettingEnabled = event.enabled;
    }

    private void resetQuickBuyDismissCount()
    {
        quickBuyDismissCount = 0;
        saveQuickBuyDismissCount(quickBuyDismissCount);
    }

    /**
     * Counts are written as strings and read back in the constructor with getIntValue.
     */
    private void saveQuickBuyDismissCount(int quickBuyDismissCount)
    {
        DatabaseHelper.getInstance(appContext).putValue("com.veldetia.smpl.intelligence.UserBehaviour.QUICK_BUY_DISMISS_COUNT", String.valueOf(quickBuyDismissCount));
    }

    private void saveLowBalanceDismissCount(int lowBalanceDismissCount)
    {
        DatabaseHelper.getInstance(appContext).putValue("com.veldetia.smpl.intelligence.UserBehaviour.QUICK_BUY_DISMISS_COUNT_WITH_LOW_BAL", String.valueOf(lowBalanceDismissCount));
    }

    private void saveQuickBuyDisabled(boolean disabled)
    {
        DatabaseHelper.getInstance(appContext).putValue("com.veldetia.smpl.intelligence.UserBehaviour.QUICK_BUY_DISABLED_AUTOMATIC", disabled ? "1" : "0");
    }

    public final void resetBuyCount()
    {
        buyCount = 0;
        saveBuyCount(buyCount);
    }

    private void saveBuyCount(int buyCount)
    {
        DatabaseHelper.getInstance(appContext).putValue("com.veldetia.smpl.intelligence.UserBehaviour.BUY_COUNT_TO_TRIGGER_FEEDBACK", String.valueOf(buyCount));
    }

    /**
     * Stored as 0, so the constructor restores counting as disabled on later starts.
     */
    public final void disableBuyCounting()
    {
        buyCountingEnabled = false;
        DatabaseHelper.getInstance(appContext).putValue("com.veldetia.smpl.intelligence.UserBehaviour.COUNT_BUY", "0");
    }
}
