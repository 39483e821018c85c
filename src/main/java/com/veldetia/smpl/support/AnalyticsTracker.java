/*
 * Reports app milestones to the Adjust SDK in response to EventBus events. The constructor
 * registers the instance on the default bus, loads the stored purchase total into a static
 * counter, then starts the SDK and puts it in offline mode. A completed registration becomes one
 * tracking event. A successful purchase becomes an event with revenue, advances the persisted
 * counter, and may fire a milestone event. Subscription and Wi-Fi state events switch offline mode
 * off and on. The counter is shared by every instance through the static field and the stored key.
 */
package com.veldetia.smpl.support;

import android.content.Context;
import android.content.res.Resources;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.LogLevel;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.DeviceEvent;
import com.veldetia.smpl.event.SubscriptionEvent;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.pojo.Packet;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class AnalyticsTracker {

    /**
     * Application context taken in the constructor; every handler uses it for resource strings,
     * the database and the packet manager.
     */
    private Context appContext;
    /**
     * Shared by all instances, reloaded from storage on each construction and advanced only under
     * the class lock in the purchase handler.
     */
    private static int purchaseCount = 0;

    public AnalyticsTracker(Context context) {
        appContext = context.getApplicationContext();

        // Register if not already registered
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Get the number of purchases
        purchaseCount = DatabaseHelper.getInstance(appContext)
                .getIntValue("com.veldetia.smpl.util.Analytics.spKeyPurchaseCounter", /* defValue */ 0);

        // The SDK is configured for the production environment and started; Adjust.setOfflineMode(true) is also
        // what the expired subscription and Wi-Fi disconnected events call.
        AdjustConfig config = new AdjustConfig(appContext, appContext.getResources().getString(R.string.adjust_app_token), "production");
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);
        // Tracking stays offline until a subscription ACTIVE or WIFI_CONNECTED event turns it back
        // on.
        Adjust.setOfflineMode(true);
    }

    /**
     * ASYNC delivery runs these handlers on a background thread, so the counter is counted and
     * stored under the class lock and each event reads its own count.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(ActionEvent event) {
        // Only these two action types produce tracking events; any other action type is ignored.
        if (event.type == ActionEvent.ActionType.REGISTRATION_FLOW_COMPLETED)
            Adjust.trackEvent(new AdjustEvent(appContext.getResources().getString(R.string.adjust_event_registered)));
        else if (event.type == ActionEvent.ActionType.BUY_SUCCESS) {
            Resources resources = appContext.getResources();
            // The amount comes from the packet the PacketManager holds as last at delivery time,
            // not from the event itself.
            Packet packet = PacketManager.getInstance(appContext).lastPacket;

            // Sending the tracking event
            AdjustEvent purchaseEvent = new AdjustEvent(resources.getString(R.string.adjust_event_purchase));
            double cost = packet.getCost();
            String currency = resources.getString(R.string.adjust_currency_code);
            Double revenue = cost;

            // Revenue and currency are only set on the event when they pass validation
            boolean revenueValid = false;
            // Example: a cost of 4.99 with a non-empty currency code passes, and the revenue is
            // set; a cost of -1 logs "Invalid amount -1.00000" and leaves revenue unset.
            if (revenue != null) {
                if (revenue < 0.0) {
                    AdjustFactory.getLogger().error("Invalid amount %.5f", revenue);
                } else if (currency == null) {
                    AdjustFactory.getLogger().error("Currency must be set with revenue");
                } else if (currency.equals("")) {
                    AdjustFactory.getLogger().error("Currency is empty");
                } else {
                    revenueValid = true;
                }
            } else if (currency != null) {
                AdjustFactory.getLogger().error("Revenue must be set with currency");
            } else {
                revenueValid = true;
            }

            // When validation fails, the purchase event is still tracked below, just without
            // revenue.
            if (revenueValid) {
                purchaseEvent.setRevenue(cost, currency);
            }
            Adjust.trackEvent(purchaseEvent);

            // Setting the number of purchases
            final int count;
            synchronized (AnalyticsTracker.class) {
                // The pre-increment inside the lock gives each delivery its own count, and the
                // store happens under the same lock, so the saved string matches the counter.
                count = ++purchaseCount;
                DatabaseHelper.getInstance(appContext)
                        .putValue("com.veldetia.smpl.util.Analytics.spKeyPurchaseCounter", Integer.toString(count));
            }

            // Example: a stored total of 4 makes the next purchase count 5, which fires the
            // fifth-purchase event; counts 4, 6 to 9 and anything above 10 fire no milestone.
            switch (count) {
                case 1:

                	Adjust.trackEvent(new AdjustEvent(resources.getString(R.string.adjust_event_first_purchase)));
                    
                    break;
                case 2:

                	Adjust.trackEvent(new AdjustEvent(resources.getString(R.string.adjust_event_second_purchase)));
                    
                    break;
                case 3:

                	Adjust.trackEvent(new AdjustEvent(resources.getString(R.string.adjust_event_third_purchase)));
                    		
                    break;
                case 5:

                	Adjust.trackEvent(new AdjustEvent(resources.getString(R.string.adjust_event_fith_purchase)));
                    		
                    break;
                case 10:

                	Adjust.trackEvent(new AdjustEvent(resources.getString(R.string.adjust_event_tenth_purchase)));
                    
                    break;

            }
        }

    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(SubscriptionEvent event) {
        // Other subscription states leave offline mode unchanged.
        if (event.type == SubscriptionEvent.SubscriptionState.EXPIRED)
            Adjust.setOfflineMode(true);
        else if (event.type == SubscriptionEvent.SubscriptionState.ACTIVE)
            Adjust.setOfflineMode(false);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(DeviceEvent event) {
        // This handler and the subscription handler both set the same SDK flag, so the last one
        // delivered decides; for example, Wi-Fi connecting after an expiry turns tracking back on.
        if (event.type == DeviceEvent.DeviceEventType.WIFI_DISCONNECTED)
            Adjust.setOfflineMode(true);
        else if (event.type == DeviceEvent.DeviceEventType.WIFI_CONNECTED)
            Adjust.setOfflineMode(false);
    }

}
