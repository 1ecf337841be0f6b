/*
 * Shows a channel's files as typed blocks in a RecyclerView, with a multi-select toolbar above and
 * a mini player below. The adapter's selection listener drives updateToolbar and
 * updateSelectState, which show or hide the action menu and the select-all bar and keep the
 * selected-count label in step with the adapter. When the type argument is 10000, a background
 * ScanExportTask reads the export folders, sortIntoBlocks groups the files by kind, and the result
 * goes to the adapter and is posted as a play list for the mini player. Delete, share, export and
 * details actions work on the selected paths and report back through operationListener.
 */
package com.seldetor.voice_tool.channel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.BaseFragment;
import com.seldetor.utils.Analytics;
import com.seldetor.utils.Logger;
import com.seldetor.utils.MediaScanner;
import com.seldetor.utils.SnackbarUtils;
import com.seldetor.utils.ToastUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.action.ListActions;
import com.seldetor.voice_tool.action.SelectionListener;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.config.FileHelper;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.fragment.BlockAdapter;
import com.seldetor.voice_tool.model.Block;
import com.seldetor.voice_tool.model.Blocks;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.player.MiniPlayerFragment;
import com.seldetor.voice_tool.player.PlayEvent;
import com.seldetor.voice_tool.task.BlockTask;
import com.seldetor.voice_tool.task.NoOpCallback;
import com.seldetor.voice_tool.task.ProgressCallback;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.utils.Tools;
import com.seldetor.voice_tool.widget.MenuToolbar;
import com.seldetor.voice_tool.widget.theme.ThemeHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelFragment extends BaseFragment implements
		View.OnClickListener {

	private View multiSelectBar;
	private View selectAllIcon;
	private TextView selectAllText;

	private MenuToolbar toolbar;
	private BlockAdapter blockAdapter;
	/**
	 * Holds the scan task so onDestroy can cancel it; it stays null unless type is 10000.
	 */
	private AsyncTask loadTask;
	private RecyclerView recyclerView;
	private MiniPlayerFragment bottomPlayer;
	/**
	 * Read from the "type" argument with 10000 as default; it is passed to the adapter and the
	 * list actions, and 10000 also starts the export scan and hides the export action.
	 */
	private int type;
	private Context context;

	public static BaseFragment newInstance(Bundle args) {
		ChannelFragment fragment = new ChannelFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_grid, container, false);
		Toolbar titleBar = root.findViewById(R.id.title_bar);
		titleBar.setBackgroundColor(ThemeHelper.getInstance().getPrimaryColor());
		titleBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		titleBar.setTitle(getArguments() != null ? getArguments().getString("title") : "");

		multiSelectBar = root.findViewById(R.id.multi_select_bar);
		selectAllText = multiSelectBar.findViewById(R.id.select_btn_tv);
		selectAllIcon = multiSelectBar.findViewById(R.id.select_btn_iv);
		return root;
	}

	@Override
	protected void setupViews(View root) {
		context = getContext();
		toolbar = root.findViewById(R.id.toolbar);
		recyclerView = root.findViewById(R.id.recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		// getArguments() must be non-null here, unlike in onCreateView, where a missing bundle
		// just gives an empty title.
		type = getArguments().getInt("type", 10000);
		blockAdapter = new BlockAdapter(getContext(), layoutManager, type);
		// Item taps only refresh the counter, while data changes and a cleared selection rebuild
		// the toolbar state, which refreshes the counter as well.
		blockAdapter.setSelectionListener(new SelectionListener(){

			@Override
			public void onItemChanged(int adapterPosition) {
				updateSelectState();
			}

			@Override
			public void onDataChanged() {
				updateToolbar();
			}

			@Override
			public void clearSelection() {
				updateToolbar();

			}});
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(blockAdapter);
		// The mini player is created with the number 3, the same value the scan result's play-list
		// event carries in showBlocks.
		bottomPlayer = MiniPlayerFragment
				.newInstance(3);
		getChildFragmentManager().beginTransaction().add(R.id.bottom_fragment_container,
						bottomPlayer, getBottomFragmentTag()).commit();

		if (type == 10000) {
			ScanExportTask exportTask = new ScanExportTask();
			exportTask.execute();
			loadTask = exportTask;
		}
	}

	// Shows a snackbar when an export (0) or a delete (1) finished with result 0.
	private ProgressCallback operationListener = new NoOpCallback(){
		@Override
		public void onStep(int result, int action) {
			// Results can arrive after the user has left, so nothing is shown once isActivityAlive
			// reports false.
			if (!isActivityAlive()) {
				return;
			}
			// Only result 0 produces a message; other results, and actions other than 0 and 1, are
			// ignored here.
			if (result == 0) {
				switch (action) {
				case 0:
					SnackbarUtils
							.showSnackbarWithAction(recyclerView,
									getString(R.string.export_success),
									getString(R.string.watch), new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											Analytics.getInstance().trackEventWithLabel("show_export", "channel_snack");
											ListActions.getInstance().openExportPage(getActivity());
										}
									});
					break;
				case 1:
					SnackbarUtils.showSnackbar(recyclerView,
							getString(R.string.delete_success));
					break;
				default:
					break;
				}
			}
		}
	};

	private void updateToolbar() {
		// isSelecting decides between showing the selection tools and hiding them; in both cases
		// the counter is refreshed at the end.
		if (blockAdapter.isSelecting()) {
			// The menu and its click listener are set up only the first time, while the menu is
			// still empty; later calls only update the export item's visibility and refresh.
			if (toolbar.getMenu().size() == 0) {
				toolbar.inflateMenu(R.menu.menu_channel_option);
				toolbar.setOnMenuItemClickListener(new MenuToolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						Context context = getContext();
						// Paths are read at click time, so each action sees the selection as it is
						// when the item is tapped.
						List<String> paths = blockAdapter
								.getSelectedPaths();
						switch (menuItem.getItemId()) {
						case R.id.action_delete:
							ListActions.getInstance().confirmDelete(context, paths, blockAdapter,
									operationListener, type, false, new ListActions.DoneCallback() {
										@Override
										public void onDone() {
											// After a delete, the keepMultiSelect preference
											// decides between leaving selection mode entirely and
											// staying in it with nothing selected.
											if (!Preferences.instance()
													.keepMultiSelect()) {
												blockAdapter.clearSelection();
											} else {
												blockAdapter.deselectAll();
												updateSelectState();
											}
										}
									});
							break;
						case R.id.action_send:
							// Sharing needs between 1 and 8 files: for example 9 selected paths
							// show the too-many toast and nothing is shared.
							if (paths == null || paths.size() == 0) {
								ToastUtils.showToastRes(
										context,
										R.string.to_select);
							} else if (paths.size() > 8) {
								ToastUtils
										.showToastRes(context,
												R.string.select_too_much);
							} else {
								MediaScanner.shareFiles(context,
										paths);
								// Unlike delete, a share with keepMultiSelect on leaves the
								// current selection as it is.
								if (!Preferences.instance()
										.keepMultiSelect()) {
									blockAdapter.clearSelection();
								}
								Analytics.getInstance().trackEvent("share");
							}
							break;
						case R.id.action_export:
							ListActions.getInstance().exportVoices(context, getChildFragmentManager(), paths, blockAdapter, operationListener, type);
							break;
						case R.id.action_info:
							ListActions.getInstance().showDetails(ChannelFragment.this.context,
									paths, blockAdapter, type);
							break;
						}
						return false;
					}
				});
			}
			toolbar.setItemVisible(R.id.action_export, type != 10000);
			toolbar.refresh();
			toolbar.setVisibility(View.VISIBLE);
			multiSelectBar.setVisibility(View.VISIBLE);
			// The select-all icon reacts only while selecting; its listener is removed again when
			// selection ends.
			selectAllIcon.setOnClickListener(this);
		} else {
			toolbar.setVisibility(View.GONE);
			multiSelectBar.setVisibility(View.GONE);
			selectAllIcon.setOnClickListener(null);
		}
		updateSelectState();
	}

	private void updateSelectState() {
		// With 3 of 5 selected the label reads select all and the icon is unselected; at 5 of 5 it
		// switches to select none. If selected ever exceeded total, neither branch would run and
		// the previous state would stay.
		int selected = blockAdapter.getSelectedPaths().size();
		int total = blockAdapter.getBlocks().size();
		((TextView) multiSelectBar.findViewById(R.id.select_title_tv))
				.setText(String.format(getString(R.string.select_x),
						selected));

		if (selected < total) {
			selectAllText.setText(R.string.select_all);
			selectAllIcon.setSelected(false);
		} else if (selected == total) {
			selectAllText.setText(R.string.select_none);
			selectAllIcon.setSelected(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hands the scan task, or null when no scan was started, to Tools.cancelTask as the
		// fragment goes away.
		Tools.cancelTask(loadTask);
	}

	@Override
	public boolean onBackPressed() {
		// Back first leaves selection mode and reports the press as handled, so the host activity
		// stays open; the null check covers an adapter not yet created.
		if (blockAdapter != null && blockAdapter.isSelecting()) {
			blockAdapter.clearSelection();
			return true;
		} else {
			return super.onBackPressed();
		}
	}

	// Scans the export folders and groups the found files into blocks.
	private class ScanExportTask extends AsyncTask<Void, Void, Blocks> {
		/**
		 * Both collections belong to one task run; a new task is built for each scan.
		 */
		private ArrayList<Item> items = new ArrayList<Item>();
		private Blocks blocks = new Blocks();

		protected Blocks doInBackground(Void... params) {
			// Empty paths, paths that are not directories and folders whose listing is null or
			// empty are skipped, so a missing folder just adds nothing.
			for (String path : FileConfig.SD_ROOT_EXPORTS) {
				if (TextUtils.isEmpty(path)) {
					continue;
				}
				File f = new File(path);
				if (!f.isDirectory()) {
					continue;
				}
				File[] children = f.listFiles();
				if (children == null || children.length == 0) {
					continue;
				}
				for (File file : children) {
					if (!file.isFile()) {
						continue;
					}
					String fileName = file.getName();
					// The .nomedia marker is left out of the list.
					if (fileName.equals(".nomedia")) {
						continue;
					}
					Item item = new Item();
					item.category = 100;
					item.path = file.getPath();
					item.time = file.lastModified();
					item.size = file.length();
					// Kind is chosen by a case-sensitive suffix test: a.png becomes 1000, a.mp4
					// 1001, a name FileHelper.isVoiceFile accepts 1003 and anything else 1002;
					// a.PNG fails the first test and falls through to the later checks.
					if (fileName.endsWith(".jpg")
							|| fileName.endsWith(".jpeg")
							|| fileName.endsWith(".gif")
							|| fileName.endsWith(".png")) {
						item.type = 1000;
					} else if (fileName.endsWith(".mp4")) {
						item.type = 1001;
					} else if (FileHelper.isVoiceFile(fileName)) {
						item.type = 1003;
					} else {
						item.type = 1002;
					}
					items.add(item);
					Logger.log("find export-item, " + item.path);
				}
			}
			// Grouping happens off the main thread, so onPostExecute only hands the finished
			// blocks over.
			sortIntoBlocks(blocks, items);
			return blocks;
		}

		protected void onPostExecute(Blocks result) {
			showBlocks(result);
		}

		protected void showBlocks(Blocks blocks) {
			// An empty scan leaves the adapter as it was and posts no play list.
			if (blocks == null || blocks.blocks.size() == 0) {
				return;
			}
			blockAdapter.setBlocks(blocks);
			// The flat item list, in scan order, becomes the play list for the mini player created
			// with 3.
			EventBus.getDefault().post(new PlayEvent(EventType.INIT_PLAY_LIST, 3, blocks.items));
		}
	}

	public static void sortIntoBlocks(final Blocks blocks,
			ArrayList<Item> items) {
		// Clears blocks first, so the same Blocks object can be refilled.
		blocks.clear();
		Block imageBlock = new Block();
		imageBlock.type = 1000;
		Block videoBlock = new Block();
		videoBlock.type = 1001;
		Block fileBlock = new Block();
		fileBlock.type = 1002;
		Block voiceBlock = new Block();
		voiceBlock.type = 1003;
		// Items with a type outside 1000 to 1003 go into no block but still end up in blocks.items
		// at the end.
		for (Item item : items) {
			switch (item.type) {
			case 1000:
				imageBlock.items.add(item);
				break;
			case 1001:
				videoBlock.items.add(item);
				break;
			case 1003:
				voiceBlock.items.add(item);
				break;
			case 1002:
				fileBlock.items.add(item);
				break;
			}
		}
		// old method for Arrays.sort.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		// Blocks are added in the order images, videos, voices, files, and empty ones are left
		// out; for example two .jpg files and one .txt give an image block of two and a file block
		// of one.
		if (imageBlock.items.size() > 0) {
			// Each block is sorted by BlockTask.itemTimeComparator, while blocks.items keeps the
			// order items arrived in.
			Collections.sort(imageBlock.items, BlockTask.itemTimeComparator);
			blocks.blocks.add(imageBlock);
		}
		if (videoBlock.items.size() > 0) {
			Collections.sort(videoBlock.items, BlockTask.itemTimeComparator);
			blocks.blocks.add(videoBlock);
		}
		if (voiceBlock.items.size() > 0) {
			Collections.sort(voiceBlock.items, BlockTask.itemTimeComparator);
			blocks.blocks.add(voiceBlock);
		}
		if (fileBlock.items.size() > 0) {
			Collections.sort(fileBlock.items, BlockTask.itemTimeComparator);
			blocks.blocks.add(fileBlock);
		}
		blocks.items.addAll(items);
	}

	@Override
	public void onClick(View v) {
		// Only the select-all icon is registered with this listener, from updateToolbar.
		if (v.getId() == R.id.select_btn_iv) {
			Analytics.getInstance().trackEventWithLabel("select_all", "export");
			// The icon's selected state is the toggle: selected means everything is chosen, so a
			// tap resets the selection, otherwise it selects all; updateSelectState then sets the
			// label from the real counts.
			if (selectAllIcon.isSelected()) {
				selectAllText.setText(R.string.select_all);
				selectAllIcon.setSelected(false);
				blockAdapter.resetSelection(true);
			} else {
				selectAllText.setText(R.string.select_none);
				selectAllIcon.setSelected(true);
				blockAdapter.selectAll();
			}
			updateSelectState();
		}
	}
}
