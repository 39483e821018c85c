/*
 * A LinearLayoutManager whose smooth scrolls use a CenterSmoothScroller and tell every
 * ScrollFinishedListener in listeners when the scroll stops. Each constructor creates the list, so
 * it is empty but not null before any scroll. The field is package-private, so only code in this
 * package can add listeners.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PaddedLinearLayoutManager extends LinearLayoutManager {
    public PaddedLinearLayoutManager(Context context) {
        super(context);

        initListeners();
    }

    public PaddedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);

        initListeners();
    }

    public PaddedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initListeners();
    }



    private void initListeners() {
        listeners = new ArrayList<>();
    }



    List<ScrollFinishedListener> listeners;

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The scroller asks this manager for the direction to the target, so orientation and
        // reverse layout are taken into account.
        CenterSmoothScroller scroller = new CenterSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return PaddedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected void onStop() {
                super.onStop();

                // Runs after the base class has handled the stop; listeners are called in the
                // order they were added.
                for (ScrollFinishedListener listener : listeners) {
                    listener.onScrollFinished();
                }
            }
        };

        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }



    public interface ScrollFinishedListener {
        void onScrollFinished();
    }
}
