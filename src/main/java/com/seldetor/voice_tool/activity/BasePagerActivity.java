/*
 * Base class for tabbed screens. A subclass supplies a FragmentsAdapter, whose constructor fills
 * its fragment list through populateFragments, and initViews attaches that adapter to the pager.
 * The tab strip is shown and linked to the pager only when there is more than one page.
 * getCurrentFragment and getFragment read straight from the adapter's list, so they depend on
 * initViews having run.
 */
package com.seldetor.voice_tool.activity;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.seldetor.voice_tool.R;
import com.seldetor.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment ViewPager
 * FragmentsAdapter
 */
public abstract class BasePagerActivity extends LockSecretaryActivity {

    protected ViewPager viewPager;
    protected SlidingTabLayout tabLayout;

    private FragmentsAdapter pagerAdapter;

    protected abstract FragmentsAdapter createAdapter();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);

        // Three pages are kept alive on each side of the current one, so pagers with up to seven
        // pages never destroy their fragments.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = createAdapter();
        viewPager.setAdapter(pagerAdapter);
        // With a single page the strip would show one lone tab, so it is hidden instead.
        if (pagerAdapter.getCount() > 1) {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setViewPager(viewPager);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    public Fragment getCurrentFragment() {
        return getFragment(viewPager.getCurrentItem());
    }

    public Fragment getFragment(int position) {
        // The position must be in 0..getCount()-1; otherwise the list throws
        // IndexOutOfBoundsException.
        return pagerAdapter.getItem(position);
    }

    public static abstract class FragmentsAdapter extends FragmentPagerAdapter {

        protected List<Fragment> fragments = new ArrayList<>();

        protected Context context;

        public FragmentsAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
            // populateFragments runs inside this constructor, before any subclass field
            // initializers execute. Implementations can therefore rely only on fields set here,
            // such as context and fragments.
            populateFragments();
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        protected abstract void populateFragments();
    }
}
