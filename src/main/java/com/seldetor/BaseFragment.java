package com.seldetor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment
{
    protected ProgressDialog progressDialog;

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        initialize();
    }

    protected void initialize() {
        setupViews(r());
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
    public void f() {
        super.f();
        releaseResources();
        progressDialog = null;
    }

    public boolean onBackPressed3() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected boolean isActivityAlive() {
        Activity activity = k();
        boolean b = activity != null && !activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) && o() && !p() && !q();
        return b;
    }
}
