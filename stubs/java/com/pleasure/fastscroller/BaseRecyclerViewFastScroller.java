/*
 * Stand-in for the fastscroller library (not served): a vertical drag bar beside a RecyclerView.
 * Dragging the handle scrolls the list to the same proportion; scrolling the list moves the handle.
 */
package com.pleasure.fastscroller;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerViewFastScroller extends FrameLayout {

    /** Told when the user has scrolled the list by dragging the bar. */
    public interface OnFastScrollListener {
        void onFastScroll(RecyclerView recyclerView);
    }

    protected final View handle;
    protected RecyclerView recyclerView;
    protected OnFastScrollListener listener;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
            float proportion = range <= 0 ? 0 : view.computeVerticalScrollOffset() / (float) range;
            handle.setTranslationY(proportion * (getHeight() - handle.getHeight()));
        }
    };

    public BaseRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        handle = new View(context);
        handle.setBackgroundColor(Color.GRAY);
        addView(handle, new LayoutParams((int) (6 * density), (int) (48 * density), Gravity.END | Gravity.TOP));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return scrollListener;
    }

    public void setOnFastScrollListener(OnFastScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float proportion = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            int count = recyclerView.getAdapter().getItemCount();
            recyclerView.scrollToPosition(Math.min(count - 1, (int) (proportion * count)));
            handle.setTranslationY(proportion * (getHeight() - handle.getHeight()));
            if (listener != null) {
                listener.onFastScroll(recyclerView);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
