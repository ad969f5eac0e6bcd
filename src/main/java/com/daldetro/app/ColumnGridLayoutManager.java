/*
 * Lays out a grid whose column count adapts to the attached RecyclerView's width on large screens.
 * The requested span count is kept as a default. On attach, or after the first layout if the view
 * has no width yet, a count is computed whose item width best matches the default column width of
 * the full screen. The computed count goes straight to the superclass, so the stored default is
 * never overwritten.
 */
package com.daldetro.app;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The requested count, kept apart from the one the superclass uses so each recomputation
     * starts from it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The reference must be stored first, because computeSpanCount reads it.
        // super leaves spanCount at the default, so a re-attach computes from it again.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so later computations return the default instead of measuring a detached view.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        int result = defaultSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView != null) {
            // A width of 0 means no layout has happened yet; the default is returned for now, and
            // SpanCountLayoutListener recomputes after layout.
            if(recyclerView.getWidth() == 0) {
                // not laid out yet: compute again after layout
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountLayoutListener(recyclerView));
            }
            else {
                Context context = recyclerView.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    // find a span count whose item width is
                    // closest to the default span width
                    int parentWidth = recyclerView.getWidth();
                    int defaultSpanWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
                    int prevDiff = Integer.MAX_VALUE;
                    result = defaultSpanCount;
                    int i = 0;
                    // Tries at most nine counts, from the default up to default + 8, and stops at
                    // the first that moves further away; ties keep the smaller count. Example:
                    // screen width 1200 and default 3 give a target of 400; with parent width 1800
                    // the item widths 600, 450, 360, 300 differ by 200, 50, 40, 100, so 5 is
                    // chosen.
                    while (i < 9) {
                        // parent width / span count => item width
                        int spanCount = defaultSpanCount + i;
                        int itemWidth = parentWidth / spanCount;
                        int diff = Math.abs(itemWidth - defaultSpanWidth);
                        // select span count that
                        // provides the smallest difference between default span width and item width
                        if (diff < prevDiff) {
                            result = spanCount;
                            prevDiff = diff;
                        }
                        else if (diff > prevDiff) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return result;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // remove listener:
            ViewTreeObserver observer = this.recyclerView.getViewTreeObserver();
            // The listener removes itself so it runs only once; removeOnGlobalLayoutListener
            // exists only from API 16, so older versions use the deprecated name.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeGlobalOnLayoutListener(this);
            }
            else {
                observer.removeOnGlobalLayoutListener(this);
            }
            // set span count
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
