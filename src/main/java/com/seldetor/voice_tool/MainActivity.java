/*
 * Main two-page screen, with the voice list on page 0 and the recommend page on page 1, plus the
 * options menu, the permission request and the multi-select toolbars. The list adapter is not
 * created here: it arrives in EventBus events, so adapter stays null until an UPDATE_TOOLBARS or
 * UPDATE_SELECT_BAR event delivers it, and every path that uses it depends on that. Bottom toolbar
 * actions go to ListActions with operationListener, which shows the result snackbar and refreshes
 * the list. currentPage starts at 0, matching the pager's first page. The EventBus registration
 * made in onCreate is undone in onDestroy.
 */
package com.seldetor.voice_tool;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.seldetor.utils.Analytics;
import com.seldetor.utils.Logger;
import com.seldetor.utils.SnackbarUtils;
import com.seldetor.utils.ViewUtils;
import com.seldetor.voice_tool.action.AliasStore;
import com.seldetor.voice_tool.action.IndexCallback;
import com.seldetor.voice_tool.action.ListActions;
import com.seldetor.voice_tool.action.Membership;
import com.seldetor.voice_tool.activity.AboutActivity;
import com.seldetor.voice_tool.activity.BasePagerActivity;
import com.seldetor.voice_tool.activity.ChromeActivity;
import com.seldetor.voice_tool.activity.DispatcherActivity;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.fragment.AppDialogs;
import com.seldetor.voice_tool.fragment.BlockAdapter;
import com.seldetor.voice_tool.fragment.BlockListFragment;
import com.seldetor.voice_tool.fragment.BottomFragmentController;
import com.seldetor.voice_tool.fragment.SettingsFragment;
import com.seldetor.voice_tool.fragment.StorageGrantDialogFragment;
import com.seldetor.voice_tool.fragment.VoiceFragment;
import com.seldetor.voice_tool.model.Exported;
import com.seldetor.voice_tool.recommend.RecommendFragment;
import com.seldetor.voice_tool.task.NoOpCallback;
import com.seldetor.voice_tool.task.ProgressCallback;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.utils.SAFHelper;
import com.seldetor.voice_tool.widget.MenuToolbar;
import com.seldetor.voice_tool.widget.theme.ThemeHelper;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;

public class MainActivity extends BasePagerActivity implements View.OnClickListener {

    /**
     * Kept so NOTIFY_CONTACT_NOTE_CHANGED can run onCreateOptionsMenu again on the same menu; once
     * it is non-null, the menu is not inflated a second time.
     */
    private Menu menu;
    /** Menu for multi select operations */
    private MenuToolbar bottomToolbar;
    /** Bar for select all */
    private View multiSelectBar;

    private TextView selectBtnText;
    private View selectAllButton;
    /**
     * Set only by setAdapter from event payloads, and null until the first toolbar or select-bar
     * event.
     */
    private BlockAdapter adapter;

    /* index of the current page */
    private int currentPage = 0;

    private ProgressCallback operationListener = new NoOpCallback() {
        @Override
        public void onStep(int status, int action) {
            // Only status 0 is handled and other statuses are ignored; action then picks the
            // export or the delete message.
            if (status == 0) {
                switch (action) {
                    /* export finished */
                    case 0:
                        SnackbarUtils.showSnackbarWithAction(findViewById(R.id.content),
                            getString(R.string.export_success), getString(R.string.watch),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Analytics.getInstance().trackEventWithLabel("show_export",
                                        "main_snack");
                                    openExportPage();
                                }
                            });
                        // Refreshes the list after an export; adapter may still be null here,
                        // hence the check.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    /* delete finished */
                    case 1:
                        SnackbarUtils.showSnackbar(findViewById(R.id.content),
                            getString(R.string.delete_success));
                        // When the deletion emptied the list and the visible page is a
                        // BlockListFragment, that fragment switches to its empty view.
                        if (adapter.getItemCount() == 0) {
                            Fragment fragment = getCurrentFragment();
                            if (fragment instanceof BlockListFragment) {
                                ((BlockListFragment) fragment).showEmpty(true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Runtime permissions exist only from API 23, so on older versions handlePermissionResult
        // is never called from here.
        if (Build.VERSION.SDK_INT >= 23) {
            new RxPermissions(this).request(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> handlePermissionResult(granted));
        }

        applyTheme();

        // Stays registered until onDestroy, so events can update the toolbars at any time while
        // the activity lives.
        EventBus.getDefault().register(this);
    }

    /**
     * On grant, reloads the file config, the exported list and the aliases before telling the
     * fragments, so they read fresh data; on denial only the exported list is initialized.
     */
    private void handlePermissionResult(Boolean granted) {
        if (granted) {
            Logger.log("all requested permissions are granted");

            /* refresh FileConfig and Exported */
            FileConfig.init(this);
            Exported.getInstance().init();
            AliasStore.getInstance().load();

            /* notify the fragments waiting for the index */
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Every IndexCallback fragment held by the fragment manager gets index 0.
                if (fragment instanceof IndexCallback) {
                    ((IndexCallback) fragment).onIndexChanged(0);
                }
            }
        } else {
            Logger.log("at least one permission is denied");
            Exported.getInstance().init();
        }
    }

    /** {@inheritDoc} */
    @Override protected BasePagerActivity.FragmentsAdapter createAdapter() {
        return new BasePagerActivity.FragmentsAdapter(this, getSupportFragmentManager()) {
            // Must keep the same order and count as the fragments added below: position 0 is the
            // voice title and 1 the rec title; any other position is out of range.
            private final int[] titles = new int[] { R.string.voice, R.string.rec };

            @Override protected void populateFragments() {
                fragments.add(VoiceFragment.newInstance());
                fragments.add(RecommendFragment.newInstance());
            }

            @Override public CharSequence getPageTitle(int position) {
                return context.getString(titles[position]);
            }
        };
    }

    private void applyTheme() {
        ThemeHelper.getInstance().notifyChange(this, getSupportActionBar());
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates only on the first call. Later calls reuse the existing items and only update
        // them: the contact filter item is shown only when at least one alias is stored.
        if (this.menu == null) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }

        /* set visibility */
        ViewUtils.setMenuItemVisible(menu, R.id.action_contact, !AliasStore.getInstance().isEmpty());
        // Only a value of exactly 1 shows the VIP icon; any other value, such as 0, shows the pay
        // icon.
        if (Membership.getInstance().isPaid() == 1) {
            ViewUtils.setMenuItemIcon(menu, R.id.action_activate, R.drawable.ic_vip);
        } else {
            ViewUtils.setMenuItemIcon(menu, R.id.action_activate, R.drawable.ic_pay);
        }
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contact:
                AppDialogs.getInstance().showContactFilterDialog(this);
                break;
            case R.id.action_show_export:
                Analytics.getInstance().trackEvent("show_export");
                openExportPage();
                break;
            case R.id.action_settings:
                Analytics.getInstance().trackEvent("enter_setting");
                // The settings screen is a DispatcherActivity that gets its theme, title and
                // fragment class name through these extras.
                Intent intent = new Intent(this, DispatcherActivity.class);
                intent.putExtra("theme", R.style.PreferenceTheme);
                intent.putExtra("title", getString(R.string.settings));
                intent.putExtra("f_name", SettingsFragment.class.getName());
                startActivity(intent);
                break;
            case R.id.action_activate:
                AppDialogs.getInstance().showActivateDialog(this, false);
                break;
            case R.id.action_help:
                Intent chromeIntent = new Intent(this, ChromeActivity.class);
                chromeIntent.putExtra("title", "帮助与反馈");
                chromeIntent.putExtra("url",
                    "https://help.example/faq");
                startActivity(chromeIntent);
                break;
            case R.id.action_about:
                Analytics.getInstance().trackEvent("enter_about");
                startActivity(new Intent(this, AboutActivity.class));
                break;
            default:
                break;
        }
        // Every item still goes through the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override protected void initViews() {
        super.initViews();
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle("");

        bottomToolbar = findViewById(R.id.bottom_toolbar);
        multiSelectBar = findViewById(R.id.multi_select_bar);
        selectBtnText = findViewById(R.id.select_btn_tv);
        selectAllButton = findViewById(R.id.select_btn_iv);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                Fragment current = getCurrentFragment();
                Logger.log("on page selected, " + position + ", "
                    + current.getClass().getSimpleName());
                // currentPage still holds the previous index because it is updated only at the
                // end. Swiping from 0 to 1 shows page 1's bottom fragment, hides page 0's, then
                // sets currentPage to 1.
                Fragment old = getFragment(currentPage);
                if (current instanceof BottomFragmentController) {
                    ((BottomFragmentController) current).showBottomFragment();
                }
                if (old instanceof BottomFragmentController) {
                    ((BottomFragmentController) old).hideBottomFragment();
                }
                currentPage = position;
            }
        });
    }

    private void openExportPage() {
        ListActions.getInstance().openExportPage(this);
    }

    /** Update multi select bar & bottom tool bar */
    private void updateToolbars() {
        // Needs adapter to have been set by an earlier event.
        if (adapter.isSelecting()) {
            /* if the menu is empty, set menu options */
            if (bottomToolbar.getMenu().size() == 0) {
                // Runs only while the bottom menu is still empty, so the items and the click
                // listener are attached once.
                bottomToolbar.inflateMenu(R.menu.menu_file_option);
                bottomToolbar.setOnMenuItemClickListener(new MenuToolbar.OnMenuItemClickListener() {
                    @Override public boolean onMenuItemClick(MenuItem item) {
                        final MainActivity activity = MainActivity.this;
                        // Read from the adapter field when an item is clicked, so the current
                        // adapter and its current selection are used.
                        final List<String> selectedFiles = adapter.getSelectedPaths();

                        switch (item.getItemId()) {
                            case R.id.action_send:
                                ListActions.getInstance()
                                    .shareVoices(activity, selectedFiles, adapter);
                                break;
                            // Without delete access to external storage, the grant dialog opens
                            // and nothing is deleted; the user has to choose delete again after
                            // granting.
                            case R.id.action_delete:
                                /* request permission for deleting on external storage */
                                if (!SAFHelper.getInstance().isDeleteExtStorageFilePermissionGranted()) {
                                    FragmentManager manager = MainActivity.this.getSupportFragmentManager();
                                    StorageGrantDialogFragment.newInstance(0)
                                        .show(manager, "grant storage access");
                                    return false;
                                }

                                ListActions.getInstance()
                                    .confirmDelete(activity, selectedFiles, adapter,
                                        operationListener, 3,
                                        false, new ListActions.DoneCallback() {
                                            @Override public void onDone() {
                                                // Depending on the keepMultiSelect preference,
                                                // either leaves selection mode or stays in it with
                                                // an empty selection and a refreshed bar.
                                                if (!Preferences.instance().keepMultiSelect()) {
                                                    adapter.clearSelection();
                                                } else {
                                                    adapter.deselectAll();
                                                    updateSelectBar();
                                                }
                                            }
                                        });
                                break;
                            case R.id.action_export:
                                ListActions.getInstance()
                                    .exportVoices(activity, MainActivity.this.getSupportFragmentManager(),
                                        selectedFiles, adapter, operationListener, 3);
                                break;
                            case R.id.action_merge:
                                ListActions.getInstance()
                                    .mergeVoices(activity, selectedFiles, adapter,
                                        operationListener, 3);
                                break;
                            case R.id.action_remarks:
                                ListActions.getInstance()
                                    .editRemarks(activity, selectedFiles, adapter,
                                        operationListener, 3);
                                break;
                            case R.id.action_info:
                                ListActions.getInstance()
                                    .showDetails(activity, selectedFiles, adapter, 3);
                                break;
                            default:
                                break;
                        }

                        // Returns false for every item, handled or not.
                        return false;
                    }
                });
            }

            multiSelectBar.setVisibility(View.VISIBLE);
            selectBtnText.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.VISIBLE);
            // The select-all button calls this activity's onClick only while selecting; the else
            // branch removes the listener.
            selectAllButton.setOnClickListener(this);

            bottomToolbar.refresh();
            bottomToolbar.setVisibility(View.VISIBLE);
        } else {
            bottomToolbar.setVisibility(View.GONE);
            multiSelectBar.setVisibility(View.GONE);
            selectAllButton.setOnClickListener(null);
        }

        // Runs in both branches, so the bar text and the remarks item always match the adapter.
        updateSelectBar();
    }

    /** Update data for multi select bar. */
    private void updateSelectBar() {
        // Both counts come from the adapter: the selected paths and all blocks.
        int selected = adapter.getSelectedPaths().size();
        int total = adapter.getBlocks().size();

        TextView selectTitleTV = multiSelectBar.findViewById(R.id.select_title_tv);
        selectTitleTV.setText(String.format(getString(R.string.select_x), selected));

        // With 3 of 5 selected, the button reads "select all" and is unticked; with 5 of 5, or 0
        // of 0 on an empty list, it reads "select none" and is ticked.
        if (selected < total) {
            selectBtnText.setText(R.string.select_all);
            selectAllButton.setSelected(false);
        } else if (selected == total) {
            selectBtnText.setText(R.string.select_none);
            selectAllButton.setSelected(true);
        }

        Menu bottomMenu = bottomToolbar.getMenu();
        if (bottomMenu != null) {
            // Remarks can be edited only when exactly one item is selected.
            MenuToolbar.setItemEnabled(bottomMenu.findItem(R.id.action_remarks), selected == 1);
        }
    }

    @Subscribe public void onEvent(Event event) {
        switch (event.type) {
            case UPDATE_TOOLBARS:
                // event.obj replaces adapter only when it is a BlockAdapter; otherwise the earlier
                // adapter is kept.
                setAdapter(event.obj);
                updateToolbars();
                break;
            case UPDATE_SELECT_BAR:
                setAdapter(event.obj);
                updateSelectBar();
                break;
            case NOTIFY_CONTACT_NOTE_CHANGED:
                AliasStore.getInstance().reload();
                // menu is already set at this point, so visibility is checked again without
                // inflating a second time.
                onCreateOptionsMenu(menu); /* update menu visibility */
                // The new remark shows in the list at once, once an adapter has been delivered.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case UPDATE:
                Logger.log("export data change, notify data change");
                // Uses the adapter delivered by an earlier event, once there is one.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case UPDATE_THEME:
                applyTheme();
                break;
            default:
                break;
        }
    }

    private void setAdapter(Object object) {
        // Null and other types leave the current adapter as it is.
        if (object instanceof BlockAdapter) {
            adapter = (BlockAdapter) object;
        }
    }

    /** {@inheritDoc} */
    @Override public void onClick(View view) {
        if (view.getId() == R.id.select_btn_iv) {
            Analytics.getInstance().trackEventWithLabel("select_all", "main");
            // The button's selected state means everything is selected: in that case the selection
            // is reset, otherwise all items are selected.
            if (selectAllButton.isSelected()) {
                selectBtnText.setText(R.string.select_all);
                selectAllButton.setSelected(false);
                adapter.resetSelection(true);
            } else {
                selectBtnText.setText(R.string.select_none);
                selectAllButton.setSelected(true);
                adapter.selectAll();
            }
            // Recomputes the bar from the adapter, which can replace the text set just above.
            updateSelectBar();
        }
    }

    /** {@inheritDoc} */
    @Override public void onBackPressed() {
        /* leave selection mode before quitting */
        if (adapter != null && adapter.isSelecting()) {
            // In selection mode, the first back press only leaves that mode; the next one goes to
            // the superclass.
            adapter.clearSelection();
            return;
        }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so this activity stops receiving events once
        // destroyed.
        EventBus.getDefault().unregister(this);
        /* save the export list to local disk */
        Completable.create(new CompletableOnSubscribe() {
            @Override public void subscribe(CompletableEmitter emitter) {
                Exported.getInstance().save();
            }
        }).subscribe();
    }
}
