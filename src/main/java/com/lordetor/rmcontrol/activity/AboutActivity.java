/*
 * Shows the connected device's details in one formatted string. The values come from the shared
 * Utils state that BaseActivity.getServices fills in: the list position, the device and the
 * four-character interface number.
 */
package com.lordetor.rmcontrol.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.tools.Utils;

/**
 * 设备信息：名称、地址、接口号和软件版本
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The display name and the address both depend on getServices having already stored a list
        // position and a device.
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_about)).setText(getString(R.string.set_about_info,
                mBaseReclerViewAdapter.getDisplayName(utils.blePosition),
                utils.bleDevice.device.getAddress(),
                utils.mOriginalInterfaceNo,
                Utils.getVersionName()));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btn_back) {   // 返回
            utils.backWithoutDisconnect(this);
        }
    }
}
