/*
 * Main screen: lists nearby Bluetooth LE devices and lets the user open one. Creating the screen
 * registers it for end-of-scan and services-found callbacks, builds the list, then starts a scan.
 * The scan is gated by Bluetooth state and permission request 1. Tapping a device asks the base
 * activity for its services, and onGetBleGattService then opens the remote screen. Request code 2
 * covers the phone-call permission. mPhoneNumber carries the number across that permission round
 * trip. A popup menu and floating buttons open the mesh, phone, version, guide and language
 * actions.
 */
package com.lordetor.rmcontrol;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.base.BaseReclerViewAdapter;
import com.lordetor.rmcontrol.dialog.PhoneDialog;
import com.lordetor.rmcontrol.fragment.LangDialog;
import com.lordetor.rmcontrol.fragment.MeshDialogFragment;
import com.lordetor.rmcontrol.popupwindow.MorePopupWindow;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements Utils.OnEndOfScanListener,Utils.OnGetBleGattServiceListener {
    private RecyclerView rv_list;
    private ProgressBar pb_loading;
    private SwipeRefreshLayout srl_refresh;
    private FloatingActionButton mFabMesh;
    private FloatingActionButton mFabPhone;
    private ArrayList<ListViewAdapter.BleDevice> mBleDeviceList;
    private TextView tv_title;
    private MorePopupWindow mMorePopupWindow;
    /**
     * Intent extra key that SplashActivity receives when the guide is opened from the menu.
     */
    private static final String SECTION = "GUIDE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Listeners are registered before initData starts the first scan, so that scan's end and
        // service results reach this screen.
        utils.setOnEndOfScanListener(this);
        utils.setOnGetBleGattServiceListener(this);
        initView();
        initData();
        // 设置下拉刷新事件
        handleDownPullUpdate();
    }

    public void initView() {
        mFabPhone = findViewById(R.id.fabPhone);
        mFabMesh = findViewById(R.id.fabMesh);
        mFabPhone.setOnClickListener(this);
        mFabMesh.setOnClickListener(this);
        // The phone and mesh buttons are only shown in the "com.lordetor.rmcontrol2" package; every
        // other package hides them.
        if(Utils.getPackageName().equals("com.lordetor.rmcontrol2")) {
            mFabPhone.show();
            mFabMesh.show();
        }else{
            mFabPhone.hide();
            mFabMesh.hide();
        }
        srl_refresh = findViewById(R.id.srl_refresh);
        findViewById(R.id.iv_more).setOnClickListener(this);
        pb_loading = findViewById(R.id.pb_loading);
        tv_title = findViewById(R.id.tv_title);
        rv_list = findViewById(R.id.rv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);
        rv_list.setLayoutManager(layoutManager);
        mBleDeviceList = new ArrayList<>();
        mBaseReclerViewAdapter = new ListViewAdapter(mBleDeviceList);
        mBaseReclerViewAdapter.setOnItemClickListener(new BaseReclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tapped row stays disabled for 500 ms, so a quick double tap cannot request
                // services twice.
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                },500);
                if (utils.getBluetoothStatus()) {
                    getServices(position);
                } else {
                    checkBluetoothStatus();
                }
            }
        });
        mBaseReclerViewAdapter.refreshList(BaseReclerViewAdapter.TYPE_ARROW);
        // The same adapter instance is shared with utils, so both sides work on one list.
        utils.mBaseReclerViewAdapter = mBaseReclerViewAdapter;
        rv_list.setAdapter(mBaseReclerViewAdapter);
        rv_list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    private void handleDownPullUpdate() {
        srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mBaseReclerViewAdapter.refreshList(BaseReclerViewAdapter.TYPE_ARROW);
                // The swipe spinner is stopped at once; scan progress is shown by pb_loading
                // instead.
                scanLeDevice(true);
                srl_refresh.setRefreshing(false);
            }
        });
    }

    private void setData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The custom title and icon are set only for the "com.lordetor.aeroflex" package and
            // only on API 21 or later; older devices keep the layout's defaults.
            if(Utils.getPackageName().equals("com.lordetor.aeroflex")) {
                tv_title.setText("Aeroflex");
                findViewById(R.id.iv_icon).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.iv_icon).setVisibility(View.GONE);
            }
        }
    }

    public void initData() {
        setData();
        scanLeDevice(true);
    }

    @Override
    public void scanLeDevice(final boolean enable) {
        // With Bluetooth off, the user is only prompted and no scan starts; an OK result for
        // request 1 in onActivityResult restarts it.
        if (!utils.getBluetoothStatus()) {
            checkBluetoothStatus();
        }
        else {
            // If permission 1 is missing, the method returns here; onPermissionsGranted with code
            // 1 calls it again once granted.
            if(!checkPermission(1)) return;
            // While a scan is already running, the call does nothing, and the progress bar is left
            // as it is.
            if(!isScanning()) {
                if (enable)
                    pb_loading.setVisibility(View.VISIBLE);
                else
                    pb_loading.setVisibility(View.GONE);
                super.scanLeDevice(enable);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled; OK rescans and cancel shows a message, other result
        // codes do nothing.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        scanLeDevice(true);
                        break;
                    case Activity.RESULT_CANCELED:
                        showMessage(getString(R.string.m_request_bluetooth_on));
                        break;
                }
                break;
        }
    }

    private void callPhone(String phoneNum){
        // On API 23 and later, a missing CALL_PHONE grant triggers request 2 and returns; the call
        // is retried from onPermissionsGranted using mPhoneNumber.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] mPermissionList = new String[] {Manifest.permission.CALL_PHONE};
            for (String permission : mPermissionList) {
                if(this.checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED){
                    requestPermissions(mPermissionList,2);
                    return;
                }
            }
        }
        // ACTION_CALL places the call directly rather than opening the dialer.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(intent);
    }

    /**
     * 授权成功
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        if (requestCode == 1) {
            scanLeDevice(true);
        }
        else if(requestCode == 2){
            // Depends on mPhoneNumber having been set by showPhoneDialog before the permission
            // request.
            callPhone(mPhoneNumber);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    private String mPhoneNumber;
    private MeshDialogFragment mMeshDialogFragment;
    @Override
    public void onClick(View view){
        super.onClick(view);
        switch (view.getId()){
            case R.id.fabPhone:
                showPhoneDialog();
                break;
            case R.id.fabMesh:
                showMeshDialog();
                break;
            case R.id.iv_more:
                // The popup and its click handler are built once, on first use, and reused
                // afterwards.
                if (mMorePopupWindow == null) {
                    View.OnClickListener itemsOnClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each menu item closes the popup before running its action.
                            mMorePopupWindow.dismiss();
                            switch (v.getId()) {
                                case R.id.tv_mesh:
                                    showMeshDialog();
                                    break;
                                case R.id.tv_phone:
                                    PhoneDialog.show(MainActivity.this);
                                    break;
                                case R.id.tv_version:{
                                    showMessage(getString(R.string.f_version)+": "+Utils.getVersionName());
                                    break;
                                }
                                case R.id.tv_guide:
                                    Intent intent = new Intent(MainActivity.this,SplashActivity.class);
                                    intent.putExtra(SECTION, true);
                                    startActivity(intent);
                                    break;
                                case R.id.tv_lang:
                                    LangDialog.show(MainActivity.this);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                   mMorePopupWindow = new MorePopupWindow(this, itemsOnClick);
                }
                // Closing a popup that is already showing before showing it again keeps a second
                // tap from stacking it; it drops at half the button's width.
                if (mMorePopupWindow.isShowing()) {
                    mMorePopupWindow.dismiss();
                }
                mMorePopupWindow.showAsDropDown(view, view.getWidth() / 2, 0);
                break;
        }
    }
    private void showPhoneDialog(){
        // Without a usable SIM an explanatory dialog is shown instead; an empty stored number
        // opens PhoneDialog to enter one.
        if(hasSimCard(this)){
            mPhoneNumber = Utils.readPhoneNumber();
            if(mPhoneNumber.equals("")) {
                PhoneDialog.show(this);
            }else{
                callPhone(mPhoneNumber);
            }
        }else{
            utils.showDialog(MainActivity.this,getString(R.string.m_no_phone_card));
        }
    }
    /**
     * Returns false only for SIM_STATE_ABSENT and SIM_STATE_UNKNOWN; every other state, such as a
     * locked card, counts as present.
     */
    public static boolean hasSimCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        boolean result = true;
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
        }
        return result;
    }
    private void showMeshDialog(){
        int flg = 0;
        // Mesh is offered only if at least one listed device has a non-empty device_group; with
        // none, a message is shown.
        for (int i=0;i<mBaseReclerViewAdapter.getList().size();i++){
            ListViewAdapter.BleDevice bleDevice= mBaseReclerViewAdapter.getList().get(i);
            if(!bleDevice.device_group.equals("")){
                flg = 1;
                break;
            }
        }
        if(flg==0){
            showMessage(getString(R.string.m_can_not_group));
        }else {
            // Scanning is stopped before the mesh dialog opens; the fragment is created once and
            // given the current adapter each time.
            utils.stopScan();
            if (mMeshDialogFragment == null) {
                mMeshDialogFragment = new MeshDialogFragment();
            }
            mMeshDialogFragment.setAdapter(mBaseReclerViewAdapter);
            mMeshDialogFragment.show(getSupportFragmentManager(),"mesh");
        }
    }
    private long mExitTime;
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // Exiting takes two back presses within 2000 ms. mExitTime starts at 0, so the first
            // press always shows the toast. Example: a press at 10000 stores 10000; a second at
            // 11500 gives 1500 ≤ 2000, so the app finishes and exits.
            if ((System.currentTimeMillis() - mExitTime > 2000)) {
                Utils.showToast(this,getString(R.string.m_press_again_to_exit));
                mExitTime = System.currentTimeMillis();
            } else {
                this.finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    public void onEndOfScan() {
        // The hide is posted to the UI thread, because views may only be changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onGetBleGattService() {
        // Runs once the tapped device's services have been obtained, and moves on to the remote
        // control screen.
        startActivity(new Intent(MainActivity.this,RemoteActivity.class));
    }
}
