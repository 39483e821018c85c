package com.veldetia.smpl.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.pojo.RegInfo;

/**
 * Moves on from the tutorial and back from the registration warnings.
 */
public class ActivityNavigator {

    private final Context context;

    public static ActivityNavigator getInstance(Context context) {
        return new ActivityNavigator(context);
    }

    private ActivityNavigator(Context context) {
        this.context = context;
    }

    /**
     * Leaves the tutorial: marks it done and opens the main screen. During the registration the
     * extra info screen is put on top of it; confirming there completes the flow.
     */
    public void navigateNext() {
        AccountManager accountManager = AccountManager.getInstance(context);
        RegInfo regInfo = accountManager.getRegInfo();
        if (regInfo != null && !regInfo.getTutorialDone()) {
            regInfo.markTutorialDone();
            accountManager.saveValue("regInfo", accountManager.gson.toJson(regInfo));
        }

        Intent main = new Intent(context, MainActivity.class);
        if (RegistrationManager.getInstance(context).registrationActive) {
            context.startActivities(new Intent[]{main, new Intent(context, ExtraInfoActivity.class)});
        } else {
            context.startActivity(main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Returns to the number input, closing the screens opened after it.
     */
    public void navigateBack() {
        context.startActivity(new Intent(context, InputNumberActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
