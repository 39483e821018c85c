/*
 * Lists the terms and conditions sections in a RecyclerView. The sections and a combined text are
 * built once from numbered string resources and kept in the TermsCache singleton, so later
 * openings reuse them. The close button starts the main activity if the account is registered and
 * the intro activity otherwise, clearing activities above the target. EventBus lets the end of the
 * registration flow finish this screen.
 */
package com.veldetia.smpl.registration;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;

import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.data.TermsCache;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.menu.TermsAdapter;
import com.veldetia.smpl.menu.TermsSection;
import com.veldetia.smpl.support.HtmlTextUtil;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This activity displays the Terms and Conditions (TaC) for approval. It is
 * fed by the {@linkplain TermsCache}.
 * 
 * UI: On the top, it has a toolbar showing the page title
 * '{@literal @string/action_terms_conditions}'. The TaC sections are listed
 * below it.
 */
public class TermsConditionsApprovalActivity extends AppCompatActivity
{

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_registration_terms_conditions_approval );

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar_activity_terms_conditions_approval_toolbar_top );
        toolbar.setTitle( R.string.action_terms_conditions );

        RecyclerView recyclerView = (RecyclerView) findViewById( R.id.recycler_view_activity_terms_conditions_approval_sections );
        // Item changes do not alter the list's size, letting RecyclerView skip relayout of itself.
        recyclerView.setHasFixedSize( true );

        // Set up the layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Retrieve the Terms and Condition data from the cache, building it on first use
        TermsCache termsCache = TermsCache.getInstance( this );
        // Built only when the cache is empty. The count resource N selects resources named with
        // suffixes 1..N; e.g. N=3 reads title_1..3 and section_1..3 into array slots 0..2.
        if ( termsCache.sections == null ){
            Resources resources = termsCache.context.getResources();
            String packageName = termsCache.context.getPackageName();
            int sectionCount = resources.getInteger( R.integer.terms_conditions_sections_mandatory );
            TermsSection[] newSections = new TermsSection[sectionCount];
            CharSequence fullText = "";
            for ( int i = 1; i <= sectionCount; i++ ){
                String title = TermsCache.getStringByName( "text_terms_conditions_msg_title_" + i, resources, packageName );
                String body = TermsCache.getStringByName( "text_terms_conditions_msg_section_" + i, resources, packageName );
                newSections[i - 1] = new TermsSection( title, body );
                Spanned spannedBody = new SpannableString( "" );
                // Non-empty bodies are converted through HtmlTextUtil; an empty body contributes
                // an empty span.
                if ( !body.isEmpty() ){
                    SpannableString linkified = new SpannableString( body );
                    Linkify.addLinks( linkified, Linkify.WEB_URLS );
                    spannedBody = HtmlTextUtil.toSpanned( linkified.toString() );
                }
                // Each section adds its title, a blank line, its body and then four newlines;
                // TextUtils.concat keeps the spans of the styled body.
                fullText = TextUtils.concat( fullText, title, "\n\n", spannedBody, "\n\n\n\n" );
            }
            termsCache.sections = newSections;
            termsCache.fullText = fullText;
        }
        TermsSection[] sections = termsCache.sections;
        
        // Set up and give it the data
        TermsAdapter termsAdapter = new TermsAdapter( sections );
        recyclerView.setAdapter( termsAdapter );

        // The button starts the main or the intro activity
        Button closeBtn = (Button) findViewById( R.id.button_toolbar_subpage_action_button );
        closeBtn.setText( R.string.dialog_default_button_pos );

        closeBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v ){

                // The choice is made at click time, so it follows the current registration state.
                // The activity itself is not finished here.
                if ( AccountManager.getInstance( TermsConditionsApprovalActivity.this ).isRegistered() ){
                    startActivity( new Intent(
                            TermsConditionsApprovalActivity.this,
                            MainActivity.class ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
                }
                else{
                    startActivity( new Intent(
                            TermsConditionsApprovalActivity.this,
                            IntroActivity.class ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
                }

                EventBus.getDefault().post( new Analytics.AnalyticsEvent(
                        Analytics.AnalyticsEvent.ScreenEventType.TEC_CHECK ) );
            }
        } );

        // Listen in (register) to ActionEvents
        if ( ! EventBus.getDefault().isRegistered( this ) ){
            EventBus.getDefault().register( this );
        }

        EventBus.getDefault().post( new Analytics.AnalyticsEvent(
                Analytics.AnalyticsEvent.ScreenEventType.TEC_SCREEN ) );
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
        super.onBackPressed();
    }

    /**
     * Delivered on the main thread; either end of the registration flow finishes this activity.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    @SuppressWarnings( "unused" )
    /**
     * The event indicating that the given activity should terminate. Called when
     * the registration flow is interrupted or successfully completed.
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
