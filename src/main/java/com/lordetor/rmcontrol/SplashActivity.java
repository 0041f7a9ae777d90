/*
 * Decides what the launch screen does. With the boolean extra GUIDE it shows the guide layout, and
 * a tap on the guide area closes it. Without the extra it opens MainActivity and finishes at once.
 */
package com.lordetor.rmcontrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lordetor.rmcontrol.base.BaseActivity;

/**
 * 启动页：带GUIDE=true时显示使用引导，点击关闭；否则打开主界面
 */
public class SplashActivity extends BaseActivity {
    private static final String SECTION = "GUIDE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(SECTION, false)) {
            setContentView(R.layout.activity_splash);
            findViewById(R.id.ll_guide).setOnClickListener(this);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing takes this screen off the back stack, so Back from the main screen does
            // not return here.
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.ll_guide) {
            finish();
        }
    }
}
