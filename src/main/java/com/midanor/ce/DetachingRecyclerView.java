package com.midanor.ce;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that calls swapAdapter(null, true) by itself when it is detached from its window,
 * so the adapter is released without the caller having to do it.
 */

public class DetachingRecyclerView extends RecyclerView {
    /**
     * Inflating the view from XML goes through these constructors, so each one only forwards to
     * RecyclerView.
     */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass detach runs first. Then swapping in a null adapter with true also removes
        // and recycles the views the old adapter bound.
        super.onDetachedFromWindow();
        swapAdapter(null, true);
    }
}
