/*
 * Shows one static page of troubleshooting text; its back button returns without dropping the
 * device connection.
 */
package com.lordetor.rmcontrol.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;

/**
 * 故障排除：一页说明文字
 */
public class TroubleshootingActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshooting);
        // Only the back button gets a click handler; the rest of the layout is passive.
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btn_back) {   // 返回
            utils.backWithoutDisconnect(this);
        }
    }
}
