/*
 * Base for fragments whose view is built once in the two-argument constructor through the
 * subclass's initView and then handed back unchanged by onCreateView. Either that constructor or
 * onAttach fills context, activity and utils, and both cast the context, so the host must be a
 * BaseActivity. initData marks the fragment as loaded and clears the shared alarm command list.
 */
package com.lordetor.rmcontrol.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lordetor.rmcontrol.tools.Utils;

public abstract class BaseFragment extends Fragment implements View.OnTouchListener {
    public Context context;
    public BaseActivity activity;
    public Utils utils;
    private View rootView;
    private boolean isInitData;
    public View btnView;
    public abstract   View initView(int LayoutId);

    /**
     * Used when the system recreates the fragment; it has no view, and the context comes with
     * onAttach.
     */
    public BaseFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Skips the fields already set by the two-argument constructor.
        if (this.context == null) {
            this.context = context;
            activity = (BaseActivity) context;
            utils = Utils.getUtils(context);
        }
    }

    public BaseFragment(Context context, int LayoutId) { //把上下文环境传入进来
        this.context = context;
        activity = (BaseActivity) context;
        utils = Utils.getUtils(context);
        // initView runs while the subclass is still being constructed, so the subclass's own field
        // initializers have not yet run.
        rootView = initView(LayoutId);
        isInitData = false;
        btnView = null;
    }

    public boolean isInitData() {
        return isInitData;
    }

    public View getRootView() {
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public void initData() {
        isInitData = true;
        utils.alarmCommandList.clear();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return rootView;
    }


}
