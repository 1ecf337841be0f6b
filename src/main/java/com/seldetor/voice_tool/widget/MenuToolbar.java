/*
 * The bottom bar of multi-select actions: a Toolbar holding a menu (inflateMenu, getMenu and
 * setOnMenuItemClickListener with MenuToolbar.OnMenuItemClickListener come from Toolbar). Items
 * can be hidden by id, and a disabled item shows a faded icon; refresh re-applies that look.
 */
package com.seldetor.voice_tool.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public class MenuToolbar extends Toolbar {

    private static final int ENABLED_ALPHA = 255;
    private static final int DISABLED_ALPHA = 77;

    public MenuToolbar(Context context) {
        super(context);
    }

    public MenuToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Enables or disables the item (null: nothing) and fades its icon when disabled. */
    public static void setItemEnabled(MenuItem item, boolean enabled) {
        if (item == null) {
            return;
        }
        item.setEnabled(enabled);
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon.mutate().setAlpha(enabled ? ENABLED_ALPHA : DISABLED_ALPHA);
        }
    }

    public void setItemVisible(int id, boolean visible) {
        MenuItem item = getMenu().findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /** Shows every item in the look of its current enabled state. */
    public void refresh() {
        Menu menu = getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            setItemEnabled(item, item.isEnabled());
        }
    }
}
