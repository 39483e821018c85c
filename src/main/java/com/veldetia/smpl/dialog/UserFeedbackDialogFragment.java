/*
 * Shows a three-button feedback dialog and decides when it is due. Each button updates the shared
 * UserBehaviour singleton, posts an analytics event on the default EventBus and then dismisses the
 * dialog. Rating and declining both turn buy counting off and reset the count, so shouldShow stays
 * false from then on. Postponing halves the configured trigger threshold, stores it through
 * DatabaseHelper and resets the count, so the dialog is due again once that many buys have been
 * counted.
 */
package com.veldetia.smpl.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.intelligence.UserBehaviour;
import com.veldetia.smpl.interaction.InteractionModels;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;

public final class UserFeedbackDialogFragment extends BaseDialogFragment
{

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setTitle(R.string.dialog_feedback_title)
               .setMessage(R.string.dialog_feedback_body)
               .setPositiveButton(R.string.dialog_feedback_button_pos,
                  new DialogInterface.OnClickListener()
                  {
                      @Override
                      public final void onClick(final DialogInterface dialog, final int which)
                      {
                          // getActivity() is null when the fragment is detached; then no state or
                          // analytics change happens and only dismiss runs.
                          Context activity = getActivity();
                          if (activity != null)
                          {
                              // The application context is used to start the store, and a start
                              // from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which is
                              // why that flag is added below.
                              Context context = activity.getApplicationContext();

                              String appPackageName = context.getPackageName();
                              // The market scheme opens this package's page in a store app; if no
                              // activity handles it, startActivity throws
                              // ActivityNotFoundException and the catch opens the web page
                              // instead.
                              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                              intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                              try
                              {
                                  context.startActivity(intent);
                              }
                              catch (ActivityNotFoundException anfe)
                              {
                                  // no store app installed, open the store page in a browser instead
                                  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                                  browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                  context.startActivity(browserIntent);
                              }

                              // Rating turns buy counting off, so shouldShow will not return true
                              // again unless counting is re-enabled elsewhere.
                              UserBehaviour.getInstance(activity).disableBuyCounting();
                              UserBehaviour.getInstance(activity).resetBuyCount();

                              // The event is posted after the launch attempt and still inside the
                              // null check, so a detached fragment reports nothing.
                              EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.FEEDBACK_GPLAY));
                          }
                          // dismiss runs on every path, including when the activity is gone.
                          dismiss();
                      }
                  });
        builder.setNegativeButton(R.string.dialog_feedback_button_neg,
                  new DialogInterface.OnClickListener()
                  {
                      @Override
                      public final void onClick(final DialogInterface dialog, final int which)
                      {
                          FragmentActivity activity = getActivity();
                          if (activity != null)
                          {
                              // Declining has the same effect on the counter as rating: counting
                              // is off and the count is zero, so shouldShow returns false.
                              UserBehaviour.getInstance(activity).disableBuyCounting();
                              UserBehaviour.getInstance(activity).resetBuyCount();

                              EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.FEEDBACK_NEVER));
                          }
                          dismiss();
                      }
                  });
        builder.setNeutralButton(R.string.dialog_feedback_button_neu,
                  new DialogInterface.OnClickListener()
                  {
                      @Override
                      public final void onClick(final DialogInterface dialog, final int which)
                      {
                          FragmentActivity activity = getActivity();
                          if (activity != null)
                          {
                              // ask again after half of the configured buy count, and persist the new threshold
                              UserBehaviour behaviour = UserBehaviour.getInstance(activity);
                              // Integer division halves the configured value, so 10 becomes 5 and
                              // 7 becomes 3; the result goes into the live field and is also kept
                              // for the database write below.
                              int buyCountToTrigger = behaviour.buyCountToTriggerFeedback = ((Integer) ConfigReader.getInstance(activity)
                                      .getValue(R.integer.buy_count_to_trigger_feedback, ConfigReader.ResourceType.integer)).intValue()
                                      / 2;
                              // The threshold is stored as its decimal string under this key,
                              // through the behaviour's appContext.
                              DatabaseHelper.getInstance(behaviour.appContext)
                                      .putValue("com.veldetia.smpl.intelligence.UserBehaviour.MAX_BUY_COUNT_TO_TRIGGER_FEEDBACK",
                                                String.valueOf(buyCountToTrigger));
                              // Counting stays enabled here, so after this reset shouldShow
                              // becomes true again once buyCount reaches the halved threshold.
                              UserBehaviour.getInstance(activity).resetBuyCount();

                              EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.FEEDBACK_NOT_NOW));
                          }
                          dismiss();
                      }
                  });
        return prepareDialog(builder.create());
    }

    @Override
    public final String getDialogTag()
    {
        return "com.veldetia.smpl.dialog.UserFeedbackDialogFragment.TAG";
    }

    /**
     * Whether the feedback dialog is due: enough buys and counting still enabled.
     */
    public static boolean shouldShow(Context context)
    {
        UserBehaviour behaviour = UserBehaviour.getInstance(context);
        // Both parts must hold. With a threshold of 5 and buyCount 5 the result is true only while
        // counting is enabled; once rating or declining has disabled counting, it is false
        // whatever the count.
        return behaviour.buyCount >= behaviour.buyCountToTriggerFeedback && behaviour.buyCountingEnabled;
    }

}
