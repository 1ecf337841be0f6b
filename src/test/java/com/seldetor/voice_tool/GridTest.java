/*
 * The "more" grid: a day block of more than 16 voices shows 15 and a "+N" cell, which opens all of
 * the block's voices in ItemGridFragment (DispatcherActivity). A tap there plays in the grid's own
 * player only; back on the main page, a tap plays in the main page's player.
 */
package com.seldetor.voice_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.voice_tool.activity.DispatcherActivity;
import com.seldetor.voice_tool.fragment.ItemGridFragment;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.player.MiniPlayerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GridTest {

    /**
     * Runs both before and after each test, so a sandbox reused by a later test starts without
     * this test's preferences, aliases or EventBus subscribers.
     */
    @Before
    @After
    public void forgetState() throws Exception {
        Host.forgetState();
    }

    /**
     * Each page holds its own MiniPlayerFragment in its child fragment manager. Looking the player
     * up by page is what lets the test tell the grid's player from the main page's.
     */
    private static MiniPlayerFragment player(Fragment page) {
        return (MiniPlayerFragment) page.getChildFragmentManager().findFragmentById(R.id.bottom_fragment_container);
    }

    /**
     * Returns the resource id the button's drawable was created from. R.drawable.play_btn_pause
     * shows that player is playing, and R.drawable.play_btn_play shows it is not.
     */
    private static int playButton(MiniPlayerFragment player) {
        ImageView button = player.getView().findViewById(R.id.play_btn);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * The position must be laid out, since findViewHolderForAdapterPosition gives null for one
     * that has no view holder.
     */
    private static View cell(RecyclerView cells, int position) {
        return cells.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void moreCellOpensTheWholeBlockWhosePlayerAloneTakesItsTaps() throws Exception {
        // Twenty voices from one sender on the same date, sent at 100000, 100100 … 101900, so they
        // share one day block. The last-modified times step back one minute each, for example i =
        // 5 gives "100500" modified five minutes ago.
        for (int i = 0; i < 20; i++) {
            MainScreen.voice(String.format("10%02d00", i), "4a0a7e1ffc6102")
                .setLastModified(System.currentTimeMillis() - i * 60_000L);
        }
        MainScreen screen = MainScreen.start();
        ActivityController<MainActivity> main = screen.controller;
        Fragment voicePage = screen.voicePage();
        RecyclerView blocks = voicePage.getView().findViewById(R.id.recycler_view);
        RecyclerView cells = cell(blocks, 0).findViewById(R.id.item_recycler_view);
        // 20 voices in the block: 15 voice cells plus the "+N" cell make 16 adapter items, and the
        // label counts 20 − 15 = 5 hidden voices.
        assertEquals(16, cells.getAdapter().getItemCount());
        assertEquals("+ 5", ((TextView) cell(cells, 15).findViewById(R.id.center_tv)).getText().toString());
        MiniPlayerFragment mainPlayer = player(voicePage);
        Item mainItem = mainPlayer.getCurrentItem();

        // the "+N" cell opens the grid; the main page goes behind it as the system would do
        cell(cells, 15).performClick();
        // The click only records the started intent; Host.open then builds DispatcherActivity from
        // it while pausing and stopping the main activity.
        ActivityController<DispatcherActivity> grid = Host.open(main, DispatcherActivity.class,
            shadowOf(main.get()).getNextStartedActivity());
        Fragment gridPage = grid.get().getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(ItemGridFragment.class, gridPage.getClass());
        RecyclerView gridCells = gridPage.getView().findViewById(R.id.recycler_view);
        assertEquals(20, gridCells.getAdapter().getItemCount());

        // Each cell's tag is its Item, so assertSame below checks that the grid player holds that
        // very object.
        Item tapped = (Item) cell(gridCells, 5).getTag();
        cell(gridCells, 5).performClick();
        Host.idle(300);
        assertSame(tapped, player(gridPage).getCurrentItem());
        assertEquals(R.drawable.play_btn_pause, playButton(player(gridPage)));
        assertSame(mainItem, mainPlayer.getCurrentItem());
        assertEquals(R.drawable.play_btn_play, playButton(mainPlayer));

        // back on the main page, its own player plays
        Host.back(grid, main);
        // cells is still the main page's RecyclerView, which lived through the stop and restart,
        // so its cells can be tapped again.
        View mainCell = cell(cells, 2);
        mainCell.performClick();
        Host.idle(300);
        assertSame(mainCell.getTag(), mainPlayer.getCurrentItem());
        assertEquals(R.drawable.play_btn_pause, playButton(mainPlayer));
    }
}
