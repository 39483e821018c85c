/*
 * Keeps one process-wide queue of purchase drawers that are shown as overlay windows through
 * WindowManager, driven by events from the default EventBus. The constructor registers the
 * singleton, so action, connectivity and drawer-setting events arrive on the main thread. Action
 * events are ignored unless the account is unrestricted and the drawer setting is on. The head of
 * dialogQueue is the drawer on screen or leaving it. enqueue appends a new drawer and attaches it
 * at once only if the queue was empty, while dismissFirst animates the head out, removes it and
 * attaches the next one. release unregisters and clears the singleton, so the next getInstance
 * builds a new manager.
 */
package com.veldetia.smpl.jobs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.veldetia.smpl.dialog.DrawerDialog;
import com.veldetia.smpl.dialog.PurchasePacketsDialog;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.BaseEvent;
import com.veldetia.smpl.event.DeviceEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.support.NetworkUtils;

import java.util.LinkedList;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the purchase drawers as overlay windows, one at a time, in response to action events.
 */
public class PurchaseDialogManager
{
    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a manager
     * that is only partly built.
     */
    private static volatile PurchaseDialogManager instance;
    private final Context context;
    private WindowManager windowManager;
    private Handler handler;
    /**
     * The head is the drawer being shown or animating out; the entries behind it wait to be
     * attached.
     */
    private LinkedList<DrawerDialog> dialogQueue;
    /**
     * The last DATA_REQ event acted on; it is replayed when the quick buy configuration changes.
     */
    private BaseEvent pendingRequest;
    /**
     * Starts from the stored drawer setting and then follows BooleanFlag events.
     */
    private boolean drawerEnabled;

    @SuppressWarnings("ConstantConditions")
    private PurchaseDialogManager(Context context)
    {
        this.context = context;
        this.context.setTheme(R.style.AppTheme);
        // EventBus rejects registering the same subscriber twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }

        // A main-looper handler, so window changes are posted to the UI thread and run on a later
        // turn.
        this.handler = new Handler(Looper.getMainLooper());
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.dialogQueue = new LinkedList<>();

        drawerEnabled = SettingsActivity.getBooleanSetting(this.context, "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER");
    }

    /**
     * Only the first caller's context is kept until release; later arguments are ignored.
     */
    public static PurchaseDialogManager getInstance(Context context)
    {
        PurchaseDialogManager currentInstance = instance;
        if (currentInstance == null)
        {
            synchronized (PurchaseDialogManager.class)
            {
                // Read again inside the lock, so two threads that both saw null still build only
                // one manager.
                currentInstance = instance;
                if (currentInstance == null)
                {
                    currentInstance = instance = new PurchaseDialogManager(context);
                }
            }
        }
        return currentInstance;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommandEvent(ActionEvent event)
    {
        if (!AccountManager.getInstance(context).isRestricted() && drawerEnabled)
        {
            switch ((ActionEvent.ActionType) event.type)
            {
                case DATA_REQ:
                    // A new packets drawer is built only when none heads the queue, so repeated
                    // requests while one is showing are ignored.
                    if (dialogQueue.isEmpty() || !(dialogQueue.get(0) instanceof PurchasePacketsDialog))
                    {
                        pendingRequest = event;
                        PurchasePacketsDialog.refreshController();
                        // Order matters: dismissCurrent starts the head's exit, but the head stays
                        // queued until its animation ends, so enqueue appends behind it and the
                        // end of the animation attaches the new drawer.
                        dismissCurrent();
                        enqueue(event, true);
                    }
                    break;
                case CLOSE_PURCHASE_DIALOG:
                    dismissCurrent();
                    break;
                case QUICK_BUY_CONFIGURATION_CHANGED:
                    // Only when a drawer is queued is the current one animated out and replaced by
                    // a new one built from the saved request, without an entry animation.
                    if (!dialogQueue.isEmpty())
                    {
                        // a setting was changed, so the currently visible drawer needs to be replaced
                        dismissCurrent();
                        enqueue(pendingRequest, false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(DeviceEvent event)
    {
        if (DeviceEvent.DeviceEventType.CONNECTIVITY_CHANGED.equals(event.type))
        {
            // A connectivity change that leaves wifi connected dismisses the drawer; other changes
            // do nothing.
            if (NetworkUtils.isWifiConnected(context))
            {
                dismissCurrent();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDrawerSettingChanged(InteractionModels.BooleanFlag flag)
    {
        drawerEnabled = flag.enabled;
    }

    public final void enqueue(final BaseEvent event, boolean animateEntry)
    {
        // Only DATA_REQ events create drawers; any other event type is ignored.
        if (ActionEvent.ActionType.DATA_REQ.equals(event.type))
        {
            final DrawerDialog dialog = new PurchasePacketsDialog(context);
            if (animateEntry)
            {
                dialog.startEntryAnimation();
            }

            // With an empty queue no exit animation will attach this drawer later, so it is
            // attached here.
            if (dialogQueue.isEmpty())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        try
                        {
                            windowManager.addView(dialog, dialog.getWindowLayoutParams());
                        }
                        catch (Exception ignored)
                        {
                            // The posted runnable runs after the add below, so a failed addView
                            // can still remove this drawer from the queue.
                            dialogQueue.remove(dialog);
                        }
                    }
                });
            }
            dialogQueue.add(dialog);
        }
    }

    public final void dismissCurrent()
    {
        if (!dialogQueue.isEmpty())
        {
            // An empty queue does nothing, since dismissFirst needs a head.
            dismissFirst();
        }
    }

    private void dismissFirst()
    {
        final DrawerDialog first = dialogQueue.getFirst();
        final WindowManager manager = windowManager;
        first.show();
        first.startExitAnimation(new Animation.AnimationListener()
        {
            @Override
            public final void onAnimationStart(Animation animation)
            {
            }

            @Override
            public final void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public final void onAnimationEnd(Animation animation)
            {
                // The view is removed on a later main-thread turn, while the queue is updated
                // right away in this listener.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        manager.removeView(first);
                        first.dismiss();
                    }
                });

                // Removing the head makes the next drawer current, and that drawer is attached
                // here.
                dialogQueue.removeFirst();
                if (!dialogQueue.isEmpty())
                {
                    final DrawerDialog dialog = dialogQueue.getFirst();
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            try
                            {
                                windowManager.addView(dialog, dialog.getWindowLayoutParams());
                            }
                            catch (Exception ignored)
                            {
                                dialogQueue.remove(dialog);
                            }
                        }
                    });
                    // While more than one drawer remains, the new head is dismissed at once too,
                    // so a burst shrinks to its last entry: a queue of A, B and C ends with only C
                    // on screen.
                    if (dialogQueue.size() > 1)
                    {
                        dismissFirst();
                    }
                }
            }
        });
    }

    public final void release()
    {
        // The head is dismissed before unregistering, and its exit still finishes through the
        // handler after release.
        dismissCurrent();
        if (EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }
        // The drawer dismissed above is still removed when its exit animation ends; the next
        // getInstance builds a new manager.
        windowManager = null;
        instance = null;
    }

}
