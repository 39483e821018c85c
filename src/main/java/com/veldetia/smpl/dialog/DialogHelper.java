package com.veldetia.smpl.dialog;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.veldetia.smpl.event.ActionEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the first app dialog whose rule holds (SIM, upgrade, roaming, feedback) on the screen that
 * is attached. Screens attach while resumed and detach before they pause. Besides the explicit
 * showDialog call, a finished SIM check and a feedback trigger show the due dialog.
 */
public class DialogHelper {

    private static DialogHelper instance;

    private final Context context;
    private FragmentActivity activity;

    private DialogHelper(Context context) {
        this.context = context.getApplicationContext();
        EventBus.getDefault().register(this);
    }

    public static synchronized DialogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DialogHelper(context);
        }
        return instance;
    }

    public static void attach(FragmentActivity activity) {
        getInstance(activity).activity = activity;
    }

    public static void detach(FragmentActivity activity) {
        if (instance != null && instance.activity == activity) {
            instance.activity = null;
        }
    }

    /**
     * Shows the due dialog on the attached screen, unless none is attached or it already shows it.
     */
    public void showDialog() {
        if (activity == null || activity.isFinishing()) return;
        FragmentManager manager = activity.getSupportFragmentManager();

        BaseDialogFragment dialog = nextDialog();
        if (dialog != null && manager.findFragmentByTag(dialog.getDialogTag()) == null) {
            dialog.show(manager, dialog.getDialogTag());
        }
    }

    /** The dialogs in priority order; null when no rule holds. */
    private BaseDialogFragment nextDialog() {
        if (NoSimDialogFragment.shouldShow(context)) return new NoSimDialogFragment();
        if (InvalidSimDialogFragment.shouldShow(context)) return new InvalidSimDialogFragment();
        if (SwapSimDialogFragment.shouldShow(context)) return new SwapSimDialogFragment();
        if (UpgradeDialogFragment.isOldClient(context)) return new UpgradeDialogFragment();
        if (RoamingDialogFragment.shouldShow(context)) return new RoamingDialogFragment();
        if (UserFeedbackDialogFragment.shouldShow(context)) return new UserFeedbackDialogFragment();
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActionEvent event) {
        switch ((ActionEvent.ActionType) event.type) {
            case SIM_CHECKED:
            case TRIGGER_USER_FEEDBACK:
                showDialog();
                break;
        }
    }

}
