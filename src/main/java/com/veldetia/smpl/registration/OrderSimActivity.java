/*
 * Offers two choices in registration: continue with an existing SIM, which passes a root check and
 * a permission check before the number input opens, or open the SIM order page in a browser. Back
 * interrupts the registration, and EventBus flow events finish the screen.
 */
package com.veldetia.smpl.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;

import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.support.DeviceInfoProvider;
import com.veldetia.smpl.support.NavigationHelper;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lets the user continue the registration with his SIM card or open the operator's page to order one.
 */
public class OrderSimActivity extends AppCompatActivity {

    private CardView haveSimCard;
    private CardView orderSimCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_order_sim);

        haveSimCard = (CardView) findViewById(R.id.card_view_activity_registration_order_sim_one);
        haveSimCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a rooted device always gets the rooted warning, even with
                // permissions granted; otherwise missing permissions lead to the permission
                // screen, and the number input opens only when both checks pass.
                if (DeviceInfoProvider.isRooted()) {
                    Intent rooted = new Intent(OrderSimActivity.this, WarningRootedActivity.class);
                    startActivity(rooted);
                } else if (!PermissionManager.getInstance(OrderSimActivity.this)
                        .areRequiredPermissionsGranted()) {
                    Intent permissionRequest = new Intent(OrderSimActivity.this, PermissionsActivity.class);
                    startActivity(permissionRequest);
                } else {
                    Intent number = new Intent(OrderSimActivity.this, InputNumberActivity.class);
                    startActivity(number);
                }
            }
        });

        orderSimCard = (CardView) findViewById(R.id.card_view_activity_registration_order_sim_two);
        orderSimCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order page URL comes from string resources.
                String url = getString(R.string.order_operator_sim_url);
                NavigationHelper.openUrlInBrowser(OrderSimActivity.this, url);
            }
        });

        // Guarded so the activity is never registered twice; unregistered in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The registration is interrupted on the shared manager before the screen closes.
        RegistrationManager.getInstance(OrderSimActivity.this).interrupt();
        super.onBackPressed();
    }

    /**
     * Finishes this screen when the registration flow is interrupted or completed.
     *
     * @param event Message passed by the EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActionEvent event) {
        // Other action types fall through the switch and leave the screen open.
        switch ((ActionEvent.ActionType) event.type) {
            case REGISTRATION_FLOW_COMPLETED:
            case REGISTRATION_FLOW_INTERRUPTED:
                finish();
                break;
        }
    }

}
