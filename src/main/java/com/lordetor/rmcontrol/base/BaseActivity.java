/*
 * Base for every screen. It wraps the context with the saved language, takes the shared Utils
 * object and its device-list adapter in onCreate, and registers itself with Utils in onResume. It
 * receives control-box data through onUpdate. It also wraps EasyPermissions checks, the Bluetooth
 * enable request, scanning, and connecting to a chosen list row.
 */
package com.lordetor.rmcontrol.base;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.tools.LangUtils;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 所有界面的基类：蓝牙扫描与连接、权限、语言，以及接收控制盒上报的数据
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    /**
     * Shared instance from Utils.getUtils, valid only after onCreate.
     */
    protected Utils utils;
    public BaseReclerViewAdapter mBaseReclerViewAdapter;
    // 控制盒具有的功能，由读取功能的应答设置
    public boolean isAlarmClock;
    public boolean isLedLamp;
    public boolean isAroma;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so each screen is built with the language from LangUtils;
        // recreate() runs it again after a language change.
        super.attachBaseContext(LangUtils.attachBaseContext(newBase, LangUtils.getLang(newBase)));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = Utils.getUtils(this);
        mBaseReclerViewAdapter = utils.mBaseReclerViewAdapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 前台界面接收控制盒的数据
        utils.setActivity(this);
    }

    @Override
    public void onClick(View view) {
    }

    public void showMessage(String message) {
        Utils.showToast(this, message);
    }

    /**
     * 检查权限，没有时申请
     *
     * @param code 1 扫描(位置)，2 存储，3 相机
     */
    public boolean checkPermission(int code) {
        String[] perms;
        // Any code other than 1 or 2 asks for the camera. The code is also the request code passed
        // to EasyPermissions. The method returns false while a request is open, so the caller has
        // to act again after the grant.
        switch (code) {
            case 1:
                perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                break;
            case 2:
                perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            default:
                perms = new String[]{Manifest.permission.CAMERA};
                break;
        }
        if (EasyPermissions.hasPermissions(this, perms)) {
            return true;
        }
        EasyPermissions.requestPermissions(this, getString(R.string.m_permission_rationale), code, perms);
        return false;
    }

    /**
     * 蓝牙关闭时请求打开，结果在onActivityResult的请求码1
     */
    public void checkBluetoothStatus() {
        if (!utils.getBluetoothStatus()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }
    }

    public void scanLeDevice(boolean enable) {
        utils.scanLeDevice(enable);
    }

    public boolean isScanning() {
        return utils.isScanning();
    }

    /**
     * 连接列表中的设备，发现服务后打开遥控界面
     */
    public void getServices(int position) {
        // Steps in order: the chosen row is stored in Utils, scanning stops, the loading dialog
        // appears, then the connection starts. Other screens read blePosition, bleDevice and
        // mOriginalInterfaceNo later.
        utils.blePosition = position;
        utils.bleDevice = mBaseReclerViewAdapter.getBleDevice(position);
        utils.bleAvName = mBaseReclerViewAdapter.getAvName(position);
        String name = utils.bleAvName.trim();
        // The first four characters of the trimmed advertised name, upper-cased: "ab12 bed" gives
        // "AB12", and a shorter name such as "x1" gives "X1".
        utils.mOriginalInterfaceNo = name.substring(0, Math.min(4, name.length())).toUpperCase();
        utils.stopScan();
        utils.showLoading(this, getString(R.string.m_connecting));
        utils.connect(this, true);
    }

    /**
     * 控制盒上报的数据(十六进制字符串)
     */
    public void onUpdate(String message) {
        // Only prefixes are compared, so later bytes are ignored. Each match only sets a flag to
        // true, and nothing here clears it.
        if (message.startsWith("6E0F0001")) {
            isAlarmClock = true;
        } else if (message.startsWith("6E0F0002")) {
            isLedLamp = true;
        } else if (message.startsWith("6E0F0003")) {
            isAroma = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }
}
