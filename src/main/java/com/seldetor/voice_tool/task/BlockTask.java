/*
 * Groups media items into day-based blocks and gives subclasses helpers to scan directories and
 * compare item lists. Subclasses supply the category filter through getCheckItems. buildBlocks
 * passes that filter and the items to groupItems, which sorts the items newest first, drops those
 * the filter rejects and fills a Blocks object in place. scanDirectory walks a directory tree and
 * hands each file to onFile, and shouldSkip lets a subclass prune directories.
 */
package com.seldetor.voice_tool.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.seldetor.utils.ArrayUtils;
import com.seldetor.voice_tool.fragment.BlockAdapter;
import com.seldetor.voice_tool.model.Block;
import com.seldetor.voice_tool.model.Blocks;
import com.seldetor.voice_tool.model.CheckItem;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.model.Items;
import com.seldetor.voice_tool.utils.Tools;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BlockTask extends AsyncTask<Integer, Blocks, Blocks> {
    protected BlockAdapter adapter;
    protected IndexListener listener;

    /**
     * Default target of buildBlocks(List); groupItems clears and refills it in place, so anyone
     * holding this object sees the new grouping.
     */
    protected Blocks blocks = new Blocks();
    protected Items items = new Items();

    public interface IndexListener {
        void onIndexSelected(int index);
    }

    /**
     * Newest first: when o1 is older the difference is negative and 1 is returned, which places o1
     * after o2.
     */
    protected static Comparator fileTimeComparator = new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            long diff = o1.lastModified() - o2.lastModified();
            if (diff == 0) {
                return 0;
            } else if (diff < 0){
                return 1;
            } else {
                return -1;
            }
        }
    };

    /**
     * Newest first by the time field; equal times compare as 0.
     */
    public static Comparator<? super Item> itemTimeComparator = new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
            return lhs.time < rhs.time ? 1 : lhs.time == rhs.time ? 0 : -1;
        }
    };

    /**
     * Keyed by category number; a null result lets every item through groupItems.
     */
    public abstract SparseArray<CheckItem> getCheckItems();

    public Blocks buildBlocks(List<Item> items) {
        return groupItems(this.blocks, items, getCheckItems());
    }

    public Blocks buildBlocks(Blocks blocks, List<Item> items) {
        return groupItems(blocks, items, getCheckItems());
    }

    public static Blocks groupItems(Blocks blocks, List<Item> items, SparseArray<CheckItem> array) {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // This sorts the caller's list in place, so the list passed in ends up newest first.
        Collections.sort(items, itemTimeComparator);

        // Both lists are cleared first, so earlier contents of the passed Blocks never mix with
        // the new grouping.
        blocks.blocks.clear();
        blocks.items.clear();

        long now = System.currentTimeMillis();
        long sinceMidnight = Tools.todayOffsetTimeMillis();
        for (Item item : items) {
            if (! isItemChecked(array, item)) {
                continue;
            }

            // Items within the offset go to block 0, as does any item timed after now, since the
            // difference is then negative.
            if (now - item.time < sinceMidnight) {
                Block.addItem(blocks.blocks, 0, item.type, item.category, item);
            } else {
                // older items get one block per day before today
                int index = (int)((now - item.time - sinceMidnight) / DateUtils.DAY_IN_MILLIS) + 1;
                // With an offset of 10 hours, an item 30 hours old gives (30 - 10) / 24 = 0, plus
                // 1, so block 1; an item 40 hours old gives 30 / 24 = 1, plus 1, so block 2.
                Block.addItem(blocks.blocks, index, item.type, item.category, item);
            }

            blocks.items.add(item);
        }
        return blocks;
    }

    public void onItemsLoaded(List<Item> items) { }

    /**
     * Recursively passes every file under the directory to onFile.
     */
    protected void scanDirectory(String dirPath, int category, int type) {
        if (TextUtils.isEmpty(dirPath)) {
            return;
        }

        File dir = new File(dirPath);
        // Missing paths, plain files, names ending in .tmp and directories the subclass rejects
        // are not entered, and this check repeats at every level.
        if (! dir.exists() || ! dir.isDirectory()
                || dirPath.endsWith(".tmp") || shouldSkip(dirPath)) {
            return;
        }

        File[] files = dir.listFiles();
        // listFiles returns null for a directory it cannot read; that and an empty listing both
        // end this branch.
        if (ArrayUtils.isEmpty(files)) {
            return;
        }

        for (File file : files) {
            if (file.isFile()) {
                onFile(file, category, type);
            } else {
                scanDirectory(file.getPath(), category, type);
            }
        }
    }

    protected boolean shouldSkip(String dirPath) {
        return false;
    }

    protected void onFile(File file, int category, int type) { }

    /**
     * A null filter admits every item and a category absent from it is dropped; for 100, 200 and
     * 300 the entry's check flag decides, and any other category is dropped.
     */
    private static boolean isItemChecked(SparseArray<CheckItem> array, Item item) {
        if (array == null) return true;

        int category = item.category;
        if (array.get(category) == null) {
            return false;
        }

        switch (category) {
            case 100:
            case 200:
            case 300:
                return array.get(category).check;
        }
        return false;
    }

    /**
     * Compares count, then item sizes pair by pair after sorting both newest first; both caller
     * lists are reordered in place.
     */
    protected boolean hasSameSizes(List<Item> earlier, List<Item> latter) {
        int count = earlier.size();
        if (count != latter.size()) {
            return false;
        }

        Collections.sort(earlier, itemTimeComparator);
        Collections.sort(latter, itemTimeComparator);
        for (int i = 0; i < count; ++i) {
            if (earlier.get(i).size != latter.get(i).size) {
                return false;
            }
        }
        return true;
    }
}
