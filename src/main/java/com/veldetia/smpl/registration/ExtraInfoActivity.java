/*
 * Shows one registration step with a title, a body text and a confirm button. onCreate wires two
 * TextSwitchers to their template layouts and fills all three views with the first string from a
 * StringCycler built from string resources. A click posts a funnel check event and then completes
 * registration through RegistrationManager. onStart posts a screen event, and the back key is
 * ignored.
 */
package com.veldetia.smpl.registration;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import com.veldetia.smpl.support.StringFormatter;
import com.veldetia.smpl.support.StringCycler;

import org.greenrobot.eventbus.EventBus;

import lk.digimore.fwd.smpl.R;

public class ExtraInfoActivity extends AppCompatActivity
{

    private StringCycler titleText;

    private StringCycler bodyText;

    private StringCycler confirmButtonText;

    private TextSwitcher titleSwitcher;

    private TextSwitcher bodySwitcher;

    private Button confirmButton;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_extra_info);

        titleSwitcher = (TextSwitcher) findViewById(R.id.text_switcher_activity_registration_extra_info_title);
        setInAnimationOffset(titleSwitcher);
        // The factory must be set before setCurrentText is called below, because the switcher
        // builds its child TextViews from it.
        titleSwitcher.setFactory(new ViewSwitcher.ViewFactory()
        {
            @Override
            public View makeView()
            {
                LayoutInflater inflater = LayoutInflater.from(titleSwitcher.getContext());
                // The view is not attached here, since the switcher adds it itself. The parent is
                // passed only so the template's layout params resolve.
                return inflater.inflate(R.layout.text_view_activity_registration_extra_info_title_template, titleSwitcher,
                        false);
            }
        });

        bodySwitcher = (TextSwitcher) findViewById(R.id.text_switcher_activity_registration_extra_info_body);
        setInAnimationOffset(bodySwitcher);
        bodySwitcher.setFactory(new ViewSwitcher.ViewFactory()
        {
            @Override
            public View makeView()
            {
                LayoutInflater inflater = LayoutInflater.from(bodySwitcher.getContext());
                return inflater.inflate(R.layout.text_view_activity_registration_extra_info_body_template, bodySwitcher,
                        false);
            }
        });

        confirmButton = (Button) findViewById(R.id.button_activity_registration_extra_info_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The check event is posted before complete() so the funnel records the
                // confirmation before registration finishes.
                EventBus.getDefault().post(
                        new RegistrationFunnel.FunnelEvent(RegistrationFunnel.FunnelEvent.ScreenType.EXTRA_INFO_CHECK));
                RegistrationManager.getInstance(ExtraInfoActivity.this).complete();
            }
        });

        // Each StringCycler is built by StringFormatter from a string resource.
        if (titleText == null) {
            titleText = StringFormatter.format(this, R.string.text_registration_extra_info_title);
        }
        if (bodyText == null) {
            bodyText = StringFormatter.format(this, R.string.text_registration_extra_info_body);
        }
        if (confirmButtonText == null) {
            confirmButtonText = StringFormatter.format(this, R.string.text_registration_extra_info_button_confirm);
        }

        // setCurrentText sets the text without running the in-animation, so the first strings
        // appear at once.
        titleSwitcher.setCurrentText(titleText.first());
        bodySwitcher.setCurrentText(bodyText.first());
        confirmButton.setText(confirmButtonText.first());
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is posted on every start, so returning to a stopped screen records another screen
        // event.
        EventBus.getDefault().post(new RegistrationFunnel.FunnelEvent(RegistrationFunnel.FunnelEvent.ScreenType.EXTRA_INFO_SCREEN));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The switcher's existing in-animation gets a start delay taken from an integer resource. If
     * the switcher has no in-animation, nothing changes.
     */
    private void setInAnimationOffset(TextSwitcher switcher) {
        Animation inAnimation = switcher.getInAnimation();
        if (inAnimation != null) {
            inAnimation.setStartOffset(getResources().getInteger(R.integer.anim_rotating_strings_ms));
        }
    }
}
