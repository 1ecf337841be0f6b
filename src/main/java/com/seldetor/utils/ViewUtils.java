/*
 * Helpers for view visibility, text, padding and menu items, plus a focus check; most of them do
 * nothing when the view or menu is null.
 */
package com.seldetor.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ViewUtils {

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            // Hiding uses GONE, so the view also gives up its space in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void setTextIfNotEmpty(TextView textView, String text) {
        // Null or empty text leaves the view untouched, including its visibility; other text is
        // set and the view is made visible.
        if (textView != null && !TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    public static void setPaddingAll(View view, int padding) {
        // These padding helpers have no null check and expect a non-null view.
        view.setPadding(padding, padding, padding, padding);
    }

    public static void setPaddingLeft(View view, int padding) {
        // Keeps the current top, right and bottom padding and changes only the left side.
        int top = view.getPaddingTop(), right = view.getPaddingRight(),
            bottom = view.getPaddingBottom();
        view.setPadding(padding, top, right, bottom);
    }

    public static void setVerticalPadding(View view, int padding) {
        // Keeps the left and right padding and sets top and bottom.
        view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), padding);
    }

    public static void setText(TextView textView, CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    /** Puts half the spacing around every item, so neighbouring items are spacing apart. */
    public static void setItemSpacing(RecyclerView recyclerView, final int spacing) {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {
                int half = spacing / 2;
                outRect.set(half, half, half, half);
            }
        });
    }

    public static void setMenuItemVisible(Menu menu, int id, boolean visible) {
        if (menu == null) {
            return;
        }
        // findItem returns null for an id not in the menu, and then nothing changes;
        // setMenuItemIcon follows the same rule.
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public static void setMenuItemIcon(Menu menu, int id, int iconId) {
        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setIcon(iconId);
        }
    }

    public static boolean isActivityFocused(Context context) {
        // Contexts that are not an Activity, such as the Application, always give false.
        if (context instanceof Activity) {
            return ((Activity) context).hasWindowFocus();
        }
        return false;
    }
}
