/*
 * Lets the user tick devices in the main list and connects to one of them, using the main screen's
 * own adapter. onCreateDialog clears all ticks, swaps in a click listener that toggles ticks, and
 * switches the rows to check mode. onStart takes over the OK button, and onConfirm passes the
 * first ticked row to BaseActivity.getServices. onDismiss puts back the arrow rows and the saved
 * listener.
 */
package com.lordetor.rmcontrol.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.base.BaseReclerViewAdapter;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.List;

/**
 * 组控：设备列表切换为勾选模式，确定后连接第一个勾选的设备；关闭时恢复列表原来的模式和点击事件
 */
public class MeshDialogFragment extends DialogFragment {
    private BaseReclerViewAdapter mAdapter;
    /**
     * The main list's click listener, saved before it is replaced so that onDismiss can restore
     * it.
     */
    private BaseReclerViewAdapter.OnItemClickListener mOldListener;
    private RecyclerView mRecyclerView;

    public void setAdapter(BaseReclerViewAdapter adapter) {
        mAdapter = adapter;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // 系统重建的对话框没有经过setAdapter，取主界面的列表适配器
        if (mAdapter == null) {
            mAdapter = Utils.getUtils(requireContext()).mBaseReclerViewAdapter;
        }
        // 勾选框都从未勾选开始，清掉上次留下的勾选
        for (ListViewAdapter.BleDevice device : mAdapter.getList()) {
            device.setChecked(false);
        }
        mOldListener = mAdapter.getOnItemClickListener();
        mAdapter.setOnItemClickListener(new BaseReclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                mAdapter.setCheckStatus(view, position);
            }
        });
        mAdapter.refreshList(BaseReclerViewAdapter.TYPE_CHECK);
        // 与主界面的列表共用同一个适配器
        mRecyclerView = new RecyclerView(requireContext());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mRecyclerView.setAdapter(mAdapter);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.menu_mesh)
                .setView(mRecyclerView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        // An AlertDialog's buttons exist only after super.onStart shows it. Setting the listener
        // then replaces the default handler that closes the dialog.
        super.onStart();
        // 自己处理确定键，没有勾选设备时对话框不关闭
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
    }

    private void onConfirm() {
        List<ListViewAdapter.BleDevice> list = mAdapter.getList();
        // With rows 0 and 2 ticked, position becomes 0; -1 means nothing was ticked.
        int position = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isChecked) {
                position = i;
                break;
            }
        }
        BaseActivity activity = (BaseActivity) requireActivity();
        if (position < 0) {
            activity.showMessage(getString(R.string.menu_mesh_none));
            return;
        }
        dismiss();
        // 与点击列表中这一行相同：蓝牙打开时连接，否则请求打开蓝牙
        if (Utils.getUtils(activity).getBluetoothStatus()) {
            // The index fits getServices because the dialog and the main list share the same
            // adapter and data.
            activity.getServices(position);
        } else {
            activity.checkBluetoothStatus();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        mAdapter.refreshList(BaseReclerViewAdapter.TYPE_ARROW);
        mAdapter.setOnItemClickListener(mOldListener);
        // Detaches the shared adapter from the dialog's RecyclerView, so only the main list keeps
        // observing it.
        mRecyclerView.setAdapter(null);
    }
}
