/*
 * Scans storage for voice files under several app folders, groups them into blocks for a
 * BlockAdapter and caches the item list on disk. scan first replays the small and large caches
 * through publishProgress so the list fills quickly. It then runs a full scan only when type 1000
 * is passed, no large cache exists, or the last scan is over four hours old. Every scan method
 * appends to the inherited items list, and one folder tree is split across a pool of worker
 * threads. The results become blocks, are recached on a background job, and onPostExecute reports
 * a count to the IndexListener and hands the blocks to the adapter.
 */
package com.seldetor.voice_tool.task;

import async.jobs.JobExecutor;
import async.jobs.JobListener;
import async.jobs.ScanJob;

import android.text.TextUtils;
import android.util.SparseArray;

import com.seldetor.utils.ArrayUtils;
import com.seldetor.utils.FileUtils;
import com.seldetor.utils.Logger;
import com.seldetor.voice_tool.action.AliasStore;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.config.FileHelper;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.fragment.BlockAdapter;
import com.seldetor.voice_tool.model.Blocks;
import com.seldetor.voice_tool.model.CheckItem;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.model.Items;
import com.seldetor.voice_tool.player.PlayEvent;
import com.seldetor.voice_tool.utils.Preferences;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VoiceScanTask extends BlockTask {

    /**
     * Fixed pool of 15 threads used only by scanWechatVoices, which shuts it down when it
     * finishes.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(15);
    /**
     * Wraps the pool so finished batches can be taken in the order they complete, not the order
     * they were submitted.
     */
    private CompletionService<List<Item>> completionService = new ExecutorCompletionService<>(executor);

    /**
     * adapter and listener are inherited fields; the adapter supplies the baseline for a forced
     * rescan and receives blocks, and the listener receives item counts.
     */
    public VoiceScanTask(BlockAdapter adapter, IndexListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    protected Blocks doInBackground(Integer... types) {
        return scan(types);
    }

    @Override
    protected void onProgressUpdate(Blocks... values) {
        deliverProgress(values);
    }

    @Override
    protected void onPostExecute(Blocks result) {
        deliverResult(result);
    }

    protected Blocks scan(Integer... types) {
        // items and blocks are shared fields that every scan method appends to, so they are
        // emptied before each run.
        items.items.clear();
        blocks.clear();
        // 1000：不读缓存，直接以当前列表为基准重新扫描
        if (types[0] == 1000) {
            scanAndMerge(new Items(adapter.getBlocks().items));
        } else {
            // The small cache holds at most the first 200 items written by cacheItems, so it is
            // published first for a quick list; the full cache is then built and published on top.
            Items smallCache = (Items) FileUtils.readObject(FileConfig.VOICE_CACHE_SMALL);
            if (smallCache != null) {
                buildBlocks(blocks, smallCache.items);
                publishProgress(blocks);
            }
            Items largeCache = (Items) FileUtils.readObject(FileConfig.VOICE_CACHE);
            if (largeCache != null) {
                buildBlocks(blocks, largeCache.items);
                publishProgress(blocks);
            }
            // A large cache younger than four hours is returned without scanning; without a large
            // cache the scan always runs.
            if (largeCache != null && !isScanDue()) {
                return blocks;
            }
            scanAndMerge(largeCache);
        }
        return blocks;
    }

    // 距上次完整扫描超过4小时
    private boolean isScanDue() {
        // 14400000 ms is 4 × 60 × 60 × 1000, four hours; a missing preference reads as 0, so the
        // first run is always due.
        return System.currentTimeMillis() - Preferences.instance().getLong(
                "last_time_voice", 0L) > 14400000L;
    }

    private void scanAndMerge(Items largeCache) {
        // While the pool is running, CallerRunsPolicy makes a rejected submission run on the
        // submitting thread instead of throwing.
        if (executor instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor) executor).setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        }
        long s = System.nanoTime();

        // Sources are scanned one after another on the task thread, each appending to items.items.
        scanWechatVoices();
        scanWeixinMusic();
        scanQQVoices();
        scanTimVoices();
        // The timestamp is saved before comparing, so even an unchanged result postpones the next
        // full scan by four hours.
        Preferences.instance().putLong("last_time_voice", System.currentTimeMillis());
        Logger.log("voice# scan all voice finish, duration: " +
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - s) / 1000f + " s , count = " + items.items.size());
        // Blocks are rebuilt and recached only when there is no baseline or hasSameSizes reports a
        // difference. Otherwise the blocks already published from cache stay, and only changing is
        // cleared.
        if (largeCache == null || !hasSameSizes(items.items, largeCache.items)) {
            buildBlocks(blocks, items.items);
            onItemsLoaded(items.items);
        } else {
            blocks.changing = false;
        }
    }

    /**
     * 扫描微信音乐
     */
    private void scanWeixinMusic() {
        for (String folder : FileHelper.WEIXIN_MUSIC_PATH) {
            // Type 116 passed here is the only type that onFile accepts.
            scanDirectory(folder, 100, 116);
        }
    }

    /**
     * 扫描QQ
     */
    private void scanQQVoices() {
        for (String rootPath : FileConfig.TENCENT_PATH) {
            // Blank root entries are skipped.
            if(TextUtils.isEmpty(rootPath)){
                continue;
            }
            String path = rootPath + "/MobileQQ";
            final File file = new File(path);
            if (!file.exists() || !file.isDirectory()) {
                continue;
            }
            String[] list = file.list();
            if ((list == null) || (list.length == 0)) {
                continue;
            }
            for (String name : list) {
                // Only subfolders whose names parse as a long are walked; any other name is
                // skipped.
                try {
                    Long.valueOf(name);
                } catch (Exception ignore) {
                    continue;
                }
                String qqFolder = path + "/" + name;
                final File file2 = new File(qqFolder);
                if (!file2.exists() || !file2.isDirectory()) {
                    continue;
                }
                // Depth-first walk with an explicit stack instead of recursion: directories are
                // pushed, and files passing isVoiceFile become category 200, type 211 items.
                Stack<String> mStack = new Stack<String>();
                mStack.push(qqFolder);
                while (!mStack.empty()) {
                    String currentPath = mStack.pop();
                    File[] currentFiles = null;
                    if (currentPath != null) {
                        File currentFile = new File(currentPath);
                        if (!currentFile.isDirectory()) {
                            continue;
                        } else {
                            currentFiles = currentFile.listFiles();
                        }
                    }
                    if (currentFiles == null || currentFiles.length == 0) {
                        continue;
                    } else {
                        for (int i = 0; i < currentFiles.length; i++) {
                            String currentName = currentFiles[i].getName();
                            if (currentFiles[i].isDirectory() && !currentName.equals(".") && !currentName.equals("..")) {
                                mStack.push(currentFiles[i].getPath());
                            } else if (!FileHelper.isVoiceFile(currentFiles[i])) {
                                continue;
                            } else {
                                Item entry = new Item();
                                entry.category = 200;
                                entry.path = currentFiles[i].getPath();
                                entry.time = currentFiles[i].lastModified();
                                entry.type = 211;
                                entry.size = currentFiles[i].length();
                                items.items.add(entry);
                            }
                        }
                    }
                }
            }
            // QQ收藏的语音
            String collectionPath = rootPath + "/QQ_Collection/audio";
            File collectionFolder = new File(collectionPath);
            if (collectionFolder.exists() && collectionFolder.isDirectory()) {
                File[] files = collectionFolder.listFiles();
                if (files != null && files.length != 0) {
                    for (int i = 0; i < files.length; i++) {
                        if (FileHelper.isVoiceFile(files[i])) {
                            Item entry = new Item();
                            entry.category = 200;
                            entry.path = files[i].getPath();
                            entry.time = files[i].lastModified();
                            entry.type = 212;
                            entry.size = files[i].length();
                            items.items.add(entry);
                        }
                    }
                }
            }
        }
    }

    /**
     * 扫描TIM
     */
    private void scanTimVoices() {
        // Same numeric-folder stack walk as scanQQVoices under the Tim folder, but items get
        // category 300, and there is no collection pass.
        for (String rootPath : FileConfig.TENCENT_PATH) {
            if(TextUtils.isEmpty(rootPath)){
                continue;
            }
            String path = rootPath + "/Tim";
            final File file = new File(path);
            if (!file.exists() || !file.isDirectory()) {
                continue;
            }
            String[] list = file.list();
            if ((list == null) || (list.length == 0)) {
                continue;
            }
            for (String name : list) {
                try {
                    Long.valueOf(name);
                } catch (Exception ignore) {
                    continue;
                }
                String qqFolder = path + "/" + name;
                final File file2 = new File(qqFolder);
                // The single | evaluates both checks, giving the same result as ||.
                if (!file2.exists() | !file2.isDirectory()) {
                    continue;
                }
                Stack<String> mStack = new Stack<String>();
                mStack.push(qqFolder);
                while (!mStack.empty()) {
                    String currentPath = mStack.pop();
                    File[] currentFiles = null;
                    if (currentPath != null) {
                        File currentFile = new File(currentPath);
                        if (!currentFile.isDirectory()) {
                            continue;
                        } else {
                            currentFiles = currentFile.listFiles();
                        }
                    }
                    if (currentFiles == null || currentFiles.length == 0) {
                        continue;
                    } else {
                        for (int i = 0; i < currentFiles.length; i++) {
                            String currentName = currentFiles[i].getName();
                            if (currentFiles[i].isDirectory() && !currentName.equals(".") && !currentName.equals("..")) {
                                mStack.push(currentFiles[i].getPath());
                            } else if (!FileHelper.isVoiceFile(currentFiles[i])) {
                                continue;
                            } else {
                                Item entry = new Item();
                                entry.category = 300;
                                entry.path = currentFiles[i].getPath();
                                entry.time = currentFiles[i].lastModified();
                                entry.type = 211;
                                entry.size = currentFiles[i].length();
                                items.items.add(entry);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 扫描微信
     */
    private void scanWechatVoices() {
        // 微信语音
        long s = System.nanoTime();
        // lastSize lets the closing log count only the items this method added.
        int lastSize = items.items.size();
        String[] voiceFolders = FileHelper.getFolderPath(113);
        for (String path : voiceFolders) {
            // Null entries in the folder list are skipped.
            if (path == null) {
                continue;
            }
            File rootFile = new File(path);
            if (!rootFile.exists() || !rootFile.isDirectory()) {
                continue;
            }
            // Each child of a root is walked as one unit; the array is final so the worker
            // callables can read it.
            final File[] folders = rootFile.listFiles();
            if (folders == null) {
                continue;
            }
            // 每30个文件夹交给一个线程扫描
            final int batchCount = (int) Math.ceil(folders.length * 1.0 / 30);
            Logger.log("voice# should start " + batchCount + " thread to scan wechat-voice as the same time, folders.length: " + folders.length);
            for (int i = 0; i < batchCount; i++) {
                final int batch = i;
                // batch is copied into a final local so each callable keeps its own index.
                completionService.submit(new Callable<List<Item>>() {
                    @Override
                    public List<Item> call() {
                        return scanBatch();
                    }

                    public List<Item> scanBatch() {
                        // Each batch takes the range [batch × 30, batch × 30 + 30), and the last
                        // batch is clamped to folders.length. With 65 folders that gives [0,30),
                        // [30,60) and [60,65).
                        int begin = batch * 30;
                        int end = begin + 30;
                        if (batch == batchCount - 1) {
                            end = folders.length;
                        }
                        Logger.log("voice# begin to work, " + Thread.currentThread().getName() + ", [" + begin + ", " + end + ")");
                        final Stack<String> mStack = new Stack<String>();
                        for (int j = begin; j < end; j++) {
                            mStack.push(folders[j].getPath());
                        }
                        // On cancellation the pool is shut down with shutdownNow, which interrupts
                        // workers and drops batches still queued.
                        if (isCancelled()) executor.shutdownNow();
                        final List<Item> list = new ArrayList<>();
                        File[] currentFiles = null;
                        while (!mStack.empty()) {
                            String currentPath = mStack.pop();
                            if (currentPath != null) {
                                File currentFile = new File(currentPath);
                                if (!currentFile.isDirectory()) {
                                    continue;
                                } else {
                                    currentFiles = currentFile.listFiles();
                                }
                            }
                            if (currentFiles == null || currentFiles.length == 0) {
                                continue;
                            } else {
                                for (int i = 0; i < currentFiles.length; i++) {
                                    String currentName = currentFiles[i].getName();
                                    if (currentFiles[i].isDirectory() && !currentName.equals(".") && !currentName.equals("..")) {
                                        mStack.push(currentFiles[i].getPath());
                                    } else if (!currentFiles[i].isFile() || !FileHelper.isVoiceFile(currentFiles[i])) {
                                        continue;
                                    } else {
                                        String voicePath = currentFiles[i].getPath();
                                        // The sender id comes from the file path, and files from
                                        // senders disabled in AliasStore are left out.
                                        String senderID = FileHelper.getVoiceSenderId(voicePath);
                                        if (!AliasStore.getInstance().isEnabled(senderID)) {
                                            continue;
                                        }
                                        Item entry = new Item();
                                        entry.category = 100;
                                        entry.path = voicePath;
                                        entry.time = currentFiles[i].lastModified();
                                        entry.type = 113;
                                        entry.size = currentFiles[i].length();
                                        list.add(entry);
                                    }
                                }
                            }
                        }
                        return list;
                    }
                });
            }
            // One result is taken per submitted batch, in the order the batches finish. The first
            // failing batch ends collection for this root, and the remaining results are not read.
            for (int i = 0; i < batchCount; i++) {
                try {
                    List<Item> list = completionService.take().get();
                    if (list.size() > 0) {
                        items.items.addAll(list);
                        Logger.log("voice# scan finish, duration: " +
                                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - s) / 1000f + " s , count = " + list.size());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        // The pool is closed once all roots are processed and accepts no new tasks afterwards.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
        Logger.log("voice# scan wechat-voice finish, duration: " +
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - s) / 1000f + " s , count = " + (items.items.size() - lastSize));

        // 微信收藏语音
        s = System.nanoTime();
        final int lastSize2 = items.items.size();
        // Favorites are read exactly two levels deep: each subfolder of a root, then the voice
        // files directly inside it, tagged type 115.
        String[] favoritePaths = FileHelper.getFolderPath(109);
        for (String path : favoritePaths) {
            // Empty or null paths are skipped, and roots that are missing or not directories are
            // passed over.
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            File rootFile = new File(path);
            if (!rootFile.exists() | !rootFile.isDirectory()) {
                continue;
            }
            File[] subFiles = rootFile.listFiles();
            if (ArrayUtils.isEmpty(subFiles)) {
                continue;
            }
            for (File file : subFiles) {
                if (!file.isDirectory()) {
                    continue;
                }
                File[] lastFiles = file.listFiles();
                if (ArrayUtils.isEmpty(lastFiles)) {
                    continue;
                }
                for (File file1 : lastFiles) {
                    if (file1.isFile() && FileHelper.isVoiceFile(file1)) {
                        Item entry = new Item();
                        entry.category = 100;
                        entry.path = file1.getPath();
                        entry.time = file1.lastModified();
                        entry.type = 115;
                        entry.size = file1.length();
                        items.items.add(entry);
                    }
                }
            }
        }
        Logger.log("voice# scan favorite wechat-voice finish, duration: " +
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - s) / 1000f + " s , count = " + (items.items.size() - lastSize2));
    }

    /**
     * Runs on the UI thread for each publishProgress call: it gives the first Blocks to the
     * adapter and reposts the play list. Without an adapter, it does nothing.
     */
    protected void deliverProgress(Blocks... values) {
        if (!ArrayUtils.isEmpty(values) && adapter != null) {
            adapter.setBlocks(values[0]);
            postPlayList();
        }
    }

    @Override
    public void onItemsLoaded(List<Item> items) {
        cacheItems(items);
    }

    /**
     * A non-empty list is written on a ScanJob thread, plus a top-200 cache when there are more
     * than 200 items. With 200 or fewer items, the small cache file keeps its old contents. An
     * empty list deletes both cache files at once, so the next scan starts with no cache.
     */
    public static void cacheItems(final List<Item> items) {
        if (items.size() > 0) {
            JobExecutor.create(new JobListener() {
                @Override
                public void onRun(ScanJob job) {
                    Items largeCache = new Items();
                    // The copy into a new Items happens inside the job, so the caller's list is
                    // read on the job thread after this method returns.
                    largeCache.items.addAll(items);
                    FileUtils.writeObject(FileConfig.VOICE_CACHE, largeCache);
                    if (items.size() > 200) {
                        FileUtils.writeObject(FileConfig.VOICE_CACHE_SMALL, largeCache.top(200));
                    }
                    Logger.log("voice# voices cached");
                }
            }).start();
        } else {
            File cache = new File(FileConfig.VOICE_CACHE);
            if (cache.exists()) {
                cache.delete();
            }
            File cacheSmall = new File(FileConfig.VOICE_CACHE_SMALL);
            if (cacheSmall.exists()) {
                cacheSmall.delete();
            }
        }
    }

    protected void deliverResult(Blocks result) {
        // changing selects the count reported: the result's own items while changing, otherwise
        // the adapter's current items.
        if (result.changing) {
            listener.onIndexSelected(result.items.size());
        } else {
            listener.onIndexSelected(adapter.getBlocks().items.size());
        }
        // When there are no blocks, the adapter keeps what it already shows.
        if (result == null || result.blocks.size() <= 0) {
            return;
        }
        adapter.setBlocks(result);
        postPlayList();
    }

    private void postPlayList() {
        // Posts the items of the shared blocks field, not the delivered value, with 3 as the
        // second argument.
        EventBus.getDefault().post(new PlayEvent(EventType.INIT_PLAY_LIST, 3, blocks.items));
    }

    @Override
    protected void onFile(File file, int category, int type) {
        String name = file.getName().toLowerCase();
        Item item = null;
        // Only non-empty type 116 files not ending in -thumb-false become items. For example, a
        // 0-byte file or a type 113 file is dropped here.
        if (type == 116 && file.length() > 0 && !name.endsWith("-thumb-false")) {
            item = new Item();
        }
        if (item == null) {
            return;
        }
        item.path = file.getPath();
        item.time = file.lastModified();
        item.size = file.length();
        item.type = type;
        item.category = category;
        items.items.add(item);
    }

    @Override
    public SparseArray<CheckItem> getCheckItems() {
        return null;
    }
}
