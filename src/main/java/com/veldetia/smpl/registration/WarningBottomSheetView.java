/*
 * Compound view that inflates a warning template into itself and exposes its icon, body text and
 * optional button. Each of the three constructors calls the same initializer, which starts the
 * sheet incomplete with the button hidden. setComplete then switches the icon's enabled state,
 * which selects the drawable of a selector, and shows the button only while buttonShown is true
 * and the sheet is not complete.
 */
package com.veldetia.smpl.registration;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lk.digimore.fwd.smpl.R;

/**
 * {@linkplain WarningBottomSheetView} extends {@linkplain RelativeLayout} and
 * represents the layout of a warning bottom sheet, which includes an icon
 * ImageView, a body TextView and an optional button TextView.
 */
public class WarningBottomSheetView extends RelativeLayout
{
    private Context appContext;

    private ImageView iconView;

    private TextView bodyView;

    /**
     * Package-visible along with buttonShown, so code in the same package controls whether the
     * button may appear.
     */
    TextView buttonView;

    boolean buttonShown;


    public WarningBottomSheetView(Context context){
        super(context);

        initViews(context);
    }


    public WarningBottomSheetView(Context context, AttributeSet attrs){
        super(context, attrs);

        initViews(context);
    }


    public WarningBottomSheetView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        initViews(context);
    }


    /**
     * Takes a string resource id, not a literal text.
     */
    public void setBody(int body){
        bodyView.setText(body);
    }


    /**
     * Enables the icon when complete and shows the button only when it is
     * allowed to be shown and the state is not complete.
     */
    public void setComplete(boolean complete){
        iconView.setEnabled(complete);
        // For example, buttonShown true and complete false gives VISIBLE; any other combination
        // gives GONE.
        buttonView.setVisibility(buttonShown && !complete
                                         ? View.VISIBLE
                                         : View.GONE);
    }


    private void initViews(Context context){
        appContext = context.getApplicationContext();

        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_sheet_registration_warning_template,
                         this);

        // In an editor preview the lookups are skipped and the fields stay null, so setBody and
        // setComplete cannot be used there.
        if (isInEditMode()) return;

        iconView = (ImageView) findViewById(
                R.id.image_view_bottom_sheet_registration_warning_template_icon);
        // Disabled means incomplete, matching the initial state.
        iconView.setEnabled(false);
        Drawable iconDrawable = ContextCompat.getDrawable(appContext,
                                                          R.drawable.selector_warning_item_icon);
        iconView.setImageDrawable(iconDrawable);

        bodyView =
                (TextView) findViewById(
                        R.id.text_view_bottom_sheet_registration_warning_template_body);

        buttonView =
                (TextView) findViewById(
                        R.id.text_view_bottom_sheet_registration_warning_template_button);
        buttonShown = false;
    }
}
