/*
 * Gives fragments a shared lifecycle skeleton. onCreateView inflates the layout named by
 * getLayoutId, and onActivityCreated then runs initialize, which calls setupViews with the
 * inflated root, then initData, then initListeners. onDestroyView calls releaseResources and drops
 * the progress dialog. Each hook does nothing by default, so subclasses override only the ones
 * they need.
 */
package com.seldetor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{
    protected ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        // A zero id means no layout, so the default Fragment view is returned instead.
        if (layoutId != 0) {
            return inflater.inflate(layoutId, container, false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** Layout inflated by onCreateView; 0 when the subclass inflates its own view. */
    protected int getLayoutId() {
        return 0;
    }

    /** Tag of the fragment this one hosts in its bottom container. */
    protected String getBottomFragmentTag() {
        return "bottom_" + getClass().getName();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialize();
    }

    protected void initialize() {
        // setupViews runs first so initData and initListeners can rely on the views it looks up.
        setupViews(getView());
        initData();
        initListeners();
    }

    protected void setupViews(View rootView) {
    }

    protected void initData() {
    }

    public void releaseResources() {
    }

    protected void initListeners() {
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseResources();
        progressDialog = null;
    }

    public boolean onBackPressed() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected boolean isActivityAlive() {
        Activity activity = getActivity();
        // isDestroyed exists only from JELLY_BEAN_MR1 on, so older versions skip that check.
        return activity != null && !activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) && isAdded() && !isRemoving() && !isDetached();
    }
}
