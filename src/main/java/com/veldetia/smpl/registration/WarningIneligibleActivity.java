/*
 * Shows an ineligibility message passed in through an intent extra. Messages that contain an http
 * or https scheme are rendered as HTML with clickable links; other messages are shown as plain
 * text. The button and the back key both navigate back through ActivityNavigator and post
 * analytics events, and EventBus lets the end of the registration flow finish the screen.
 */
package com.veldetia.smpl.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.support.HtmlTextUtil;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This activity presents the ineligibility message of user.
 */
public class WarningIneligibleActivity extends AppCompatActivity
{
    private TextView messageView;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_registration_warning_ineligible );

        messageView = (TextView) findViewById(
                R.id.text_view_activity_registration_warning_ineligible_body );

        Intent intent = getIntent();
        // Without an intent or the extra, the body keeps the text from the layout.
        if ( intent != null ){
            String warning =
                    intent.getStringExtra( "com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_MSG" );

            if ( warning != null ){

                boolean linkFound = warning.toLowerCase().contains( "http://" ) ||
                                    warning.toLowerCase().contains( "https://" );

                if ( linkFound ){
                    messageView.setText( HtmlTextUtil.toSpanned( warning ) );
                    // LinkMovementMethod makes the link spans clickable; without it they render
                    // but ignore taps.
                    messageView.setMovementMethod( LinkMovementMethod.getInstance() );
                }

                else{
                    messageView.setText( warning );
                }
            }
        }

        Button button = (Button) findViewById(
                R.id.button_activity_registration_warning_ineligible_button );

        button.setOnClickListener( new View.OnClickListener()
                                   {
                                       @Override
                                       public void onClick( View v ){
                                           // Only navigates back; this activity is not finished
                                           // here.
                                           ActivityNavigator.getInstance(
                                                   WarningIneligibleActivity.this )
                                                             .navigateBack();

                                           // Update the analytics
                                           EventBus.getDefault().post(
                                                   new Analytics.AnalyticsEvent(
                                                           Analytics.AnalyticsEvent.ScreenEventType.REGISTRATION_FAILED_CHECK ) );
                                       }
                                   }
        );


        // Listen in (register) to ActionEvents
        if ( ! EventBus.getDefault().isRegistered( this ) ){
            EventBus.getDefault().register( this );
        }

        EventBus.getDefault().post( new Analytics.AnalyticsEvent(
                Analytics.AnalyticsEvent.ScreenEventType.REGISTRATION_FAILED_SCREEN ) );
    }

    @Override
    protected void onDestroy(){

        if ( EventBus.getDefault().isRegistered( this ) ){
            EventBus.getDefault().unregister( this );
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // Navigates back first, then the default back handling finishes this activity.
        ActivityNavigator.getInstance( this ).navigateBack();

        super.onBackPressed();
    }

    /**
     * Delivered on the main thread; either end of the registration flow finishes this activity.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    @SuppressWarnings( "unused" )
    /**
     * The event indicating that the given activity should terminate. Called when the
     * registration flow is interrupted or successfully completed.
     */
    public void onEvent( ActionEvent event ){
        switch ( (ActionEvent.ActionType) event.type )
        {
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED:
                finish();
                break;


            default:
                break;
        }
    }
}
