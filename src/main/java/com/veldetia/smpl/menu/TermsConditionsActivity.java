/*
 * Lists the terms and conditions as header/body sections in a RecyclerView. Section texts are
 * looked up by resource names built from numbered patterns, and integer resources give the counts
 * of mandatory and optional sections. DialogHelper is attached while fragments are resumed and
 * detached on pause and destroy.
 */
package com.veldetia.smpl.menu;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import com.veldetia.smpl.data.TermsCache;
import com.veldetia.smpl.dialog.DialogHelper;

import lk.digimore.fwd.smpl.R;

public class TermsConditionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);
        //Draw system bar backgrounds (api21+ only)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        final Toolbar toolbar =
                (Toolbar) findViewById(R.id.toolbar_activity_terms_conditions_toolbar);
        toolbar.setTitle(R.string.action_terms_conditions);
        setSupportActionBar(toolbar);

        final RecyclerView recycler = (RecyclerView)
                findViewById(R.id.recycler_view_activity_terms_conditions_sections);
        // A fixed size lets the list skip re-measuring itself when its items change.
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        final TermsCache cache = TermsCache.getInstance(this);
        final Resources res = cache.context.getResources();
        final String pkgName = cache.context.getPackageName();

        final int mandatorySectionCount =
                res.getInteger(R.integer.terms_conditions_sections_mandatory);
        final int optionalSectionCount =
                res.getInteger(R.integer.terms_conditions_sections_optional);

        // One slot for the software line, then the mandatory and the optional sections; 3
        // mandatory and 2 optional give 6 slots.
        final TermsSection[] sections =
                new TermsSection[1 + mandatorySectionCount + optionalSectionCount];

        final String softwareHeader = res.getString(R.string.text_terms_conditions_msg_software_version);
        // Slot 0 pairs the software version label with a fixed text.
        sections[0] = new TermsSection(softwareHeader, "1.0.189 (c04285f-d)");

        // Names are numbered from 1, so title_1 and section_1 land in slot 1 and the index needs
        // no offset.
        for (int i = 1; i <= mandatorySectionCount; i++) {
            final String tocHeader = TermsCache
                    .getStringByName("text_terms_conditions_msg_title_" + i, res, pkgName);
            final String tocBody = TermsCache
                    .getStringByName("text_terms_conditions_msg_section_" + i, res, pkgName);
            sections[i] = new TermsSection(tocHeader, tocBody);
        }

        for (int i = 1; i <= optionalSectionCount; i++) {
            final String optionalHeader = TermsCache
                    .getStringByName("text_terms_conditions_msg_title_optional_" + i, res, pkgName);
            String optionalBody = TermsCache
                    .getStringByName("text_terms_conditions_msg_section_optional_" + i, res, pkgName);
            // A body holding this marker is replaced by the cache's registration-pending text.
            if ("AVAILABLE_AFTER_USER_REGISTRATION".equals(optionalBody)) {
                optionalBody = cache.getRegistrationPendingText();
            }
            // Offset past the mandatory slots: with 3 mandatory sections, optional section 1 goes
            // to slot 4.
            sections[i + mandatorySectionCount] =
                    new TermsSection(optionalHeader, optionalBody);
        }

        final TermsAdapter adapter = new TermsAdapter(sections);
        recycler.setAdapter(adapter);
    }

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
        DialogHelper.getInstance(this);
        DialogHelper.attach(this);
    }

    @Override
    protected void onPause() {
        DialogHelper.getInstance(this);
        DialogHelper.detach(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DialogHelper.getInstance(this);
        DialogHelper.detach(this);
        super.onDestroy();
    }
}
