/*
 * Stand-in for the fastscroller library's vertical scroller view (see BaseRecyclerViewFastScroller).
 */
package com.pleasure.fastscroller;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerViewFastScroller extends BaseRecyclerViewFastScroller {

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
