/*
 * Scrolls a RecyclerView item horizontally into a window narrowed on each side by an eighth of the
 * item's layout width, and moves more slowly than the library default. Vertical-only layout
 * managers get no horizontal correction.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

abstract class CenterSmoothScroller extends LinearSmoothScroller {

    public CenterSmoothScroller(Context context) {
        super(context);
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // Gives milliseconds per pixel, here 100 ms per inch of screen. On a 400 dpi screen that
        // is 0.25 ms per pixel, so a 1000 px scroll takes about 250 ms, a quarter of the default
        // speed of 25 ms per inch.
        return 100f / displayMetrics.densityDpi;
    }

    /**
     * Returns the horizontal scroll distance that makes the item fit inside the inset window.
     */
    @Override
    public int calculateDxToMakeVisible(View view, int snapPreference) {
        final RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (!layoutManager.canScrollHorizontally()) {
            return 0;
        }

        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Margins are added to the decorated bounds so the item's spacing has to fit as well.
        final int left = layoutManager.getDecoratedLeft(view) - params.leftMargin;
        final int right = layoutManager.getDecoratedRight(view) + params.rightMargin;
        final int start = layoutManager.getPaddingLeft();
        final int end = layoutManager.getWidth() - layoutManager.getPaddingRight();

        // For a width of 240 px the window shrinks by 30 px on each side. With MATCH_PARENT (-1)
        // or WRAP_CONTENT (-2), Java integer division gives 0, so no inset is applied.
        final int clampOffset = params.width / 8;
        // SNAP_TO_START aligns to the start when the item does not already fit.
        return calculateDtToFit(left, right, start + clampOffset,
                end - clampOffset, SNAP_TO_START);
    }
}
