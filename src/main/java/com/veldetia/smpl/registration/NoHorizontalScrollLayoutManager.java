package com.veldetia.smpl.registration;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

import com.veldetia.smpl.layout.PaddedLinearLayoutManager;

/**
 * Horizontal packet list manager that keeps the list from being scrolled by the user.
 */
public class NoHorizontalScrollLayoutManager extends PaddedLinearLayoutManager {

    public NoHorizontalScrollLayoutManager(Context context, boolean reverseLayout) {
        super(context, LinearLayoutManager.HORIZONTAL, reverseLayout);
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }
}
