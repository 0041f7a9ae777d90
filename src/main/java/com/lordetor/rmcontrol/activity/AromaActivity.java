/*
 * Lets the user set three timing values for the connected control box (mode 2 startup minutes,
 * mode 3 startup minutes and mode 3 pause hours) and send them over Bluetooth. The three int
 * fields are the shared state. They are seeded from a per-device SharedPreferences file, shown on
 * seek bars, updated when a bar is released or when the box reports a value, and sent as three
 * frames on save. The local copy is rewritten only after the box answers with the success reply,
 * so the cache follows what the box accepted. initView must run before initData, because initData
 * configures the bars that initView looks up.
 */
package com.lordetor.rmcontrol.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lordetor.rmcontrol.tools.Utils;

import java.nio.ByteBuffer;

public class AromaActivity extends BaseActivity implements  SignSeekBar.OnProgressChangedListener {
    private static final String TAG = "colin";

    /**
     * Whole replies from the box, compared with equals against the string passed to onUpdate; any
     * other reply is parsed as a value report.
     */
    private final String SAVE_SUCCESS = "6E1A00028A";
    private final String SAVE_FAILURE = "6E1A00038B";

    /**
     * Four-character prefixes of a value report; each picks which bar and field the next four hex
     * characters update.
     */
    private final String MODE2_STARTUP_TIME = "6E10";
    private final String MODE3_STARTUP_TIME = "6E11";
    private final String MODE3_PAUSE_TIME = "6E12";

    private SignSeekBar sb_mode2_startup_time, sb_mode3_startup_time, sb_mode3_pause_time;
    /**
     * Defaults used when the preferences hold no value; they must lie inside the bar ranges set in
     * initData, 1 to 60 and 1 to 12.
     */
    private int mode2_startup_time = 1, mode3_startup_time = 1, mode3_pause_time = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aroma);
        initView();
        initData();
    }

    public void initView() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        sb_mode2_startup_time = findViewById(R.id.sb_mode2_startup_time);
        sb_mode3_startup_time = findViewById(R.id.sb_mode3_startup_time);
        sb_mode3_pause_time = findViewById(R.id.sb_mode3_pause_time);
    }

    public void initData() {
        // Must run first, because each bar's progress(...) below reads these fields.
        readAromaFromLocate();
        sb_mode2_startup_time.getConfigBuilder()
                .min(1)
                .max(60)
                .progress(mode2_startup_time)
                .sectionCount(6)
                .thumbColor(ContextCompat.getColor(this, R.color.sign_seek_bar_trace))
                .sectionTextColor(ContextCompat.getColor(this, R.color.sign_seek_bar_text))
                .sectionTextSize(12)
                .setUnit(getString(R.string.f_unit_mins))
                .sectionTextPosition(2)
                .build();
        sb_mode2_startup_time.setOnProgressChangedListener(this);


        sb_mode3_startup_time.getConfigBuilder()
                .min(1)
                .max(60)
                .progress(mode3_startup_time)
                .sectionCount(6)
                .thumbColor(ContextCompat.getColor(this, R.color.sign_seek_bar_trace))
                .sectionTextColor(ContextCompat.getColor(this, R.color.sign_seek_bar_text))
                .sectionTextSize(12)
                .setUnit(getString(R.string.f_unit_mins))
                .sectionTextPosition(2)
                .build();
        sb_mode3_startup_time.setOnProgressChangedListener(this);

        // Eleven sections over the span 1 to 12 make each section one hour.
        sb_mode3_pause_time.getConfigBuilder()
                .min(1)
                .max(12)
                .progress(mode3_pause_time)
                .sectionCount(11)
                .thumbColor(ContextCompat.getColor(this, R.color.sign_seek_bar_trace))
                .sectionTextColor(ContextCompat.getColor(this, R.color.sign_seek_bar_text))
                .sectionTextSize(12)
                .seekBySection()
                .setUnit(getString(R.string.f_unit_hour))
                .sectionTextPosition(2)
                .build();
        sb_mode3_pause_time.setOnProgressChangedListener(this);

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_back:
                // Below Lollipop the back button does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    utils.backWithoutDisconnect(this);
                }
                break;
            case R.id.btn_save:
                // On Lollipop and later a disconnected link stops the save; on older versions the
                // frames are sent without the check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !utils.getBluetoothStatus()) {
                    checkBluetoothStatus();
                    return;
                }
                saveDataToControlBox();
                break;
        }
    }

    //从本地缓存中读取香薰数据
    private void readAromaFromLocate() {
        // The file name is the device address plus "AROMA", so each box keeps its own settings; a
        // key missing from the file leaves that field's default in place.
        SharedPreferences sp_data = getSharedPreferences(utils.bleDevice.device.getAddress() + "AROMA", Context.MODE_PRIVATE);
        String tmpStr = null;

        tmpStr = sp_data.getString("MODE2_STARTUP_TIME", null);
        if (tmpStr != null) {
            mode2_startup_time = Integer.parseInt(tmpStr);
        }
        tmpStr = sp_data.getString("MODE3_STARTUP_TIME", null);
        if (tmpStr != null) {
            mode3_startup_time = Integer.parseInt(tmpStr);
        }

        tmpStr = sp_data.getString("MODE3_PAUSE_TIME", null);
        if (tmpStr != null) {
            mode3_pause_time = Integer.parseInt(tmpStr);
        }

    }

    //保存香薰数据到本地缓存
    private boolean saveAromaToLocate() {
        // Called only from onUpdate after the success reply. commit writes synchronously, but its
        // result is ignored, so this always returns true.
        SharedPreferences sp = getSharedPreferences(utils.bleDevice.device.getAddress() + "AROMA", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("MODE2_STARTUP_TIME", String.valueOf(mode2_startup_time));
        edit.putString("MODE3_STARTUP_TIME", String.valueOf(mode3_startup_time));
        edit.putString("MODE3_PAUSE_TIME", String.valueOf(mode3_pause_time));
        edit.commit();
        return true;
    }


    //保存配置数到控制盒子
    private boolean saveDataToControlBox() {
        // Each frame is header 0x6E, a command byte (0x1B, 0x1C or 0x1D) and two value bytes. Each
        // value byte is the sum of a pair of bytes from intToBytes, wrapped to 8 bits. The return
        // value is always true, and onClick does not read it.
        byte bs[] = null;
        //设置模式二起动时间
        bs = Utils.intToBytes(mode2_startup_time);
        utils.sendBytesData(new Byte[]{0x6e, 0x1b, (byte) (bs[0] + bs[1]), (byte) (bs[2] + bs[3])});
        // Separates this write from the next; the last frame has no pause after it.
        utils.threadSleep(150);

        //设置模式三起动时间
        bs = Utils.intToBytes(mode3_startup_time);
        utils.sendBytesData(new Byte[]{0x6e, 0x1c, (byte) (bs[0] + bs[1]), (byte) (bs[2] + bs[3])});
        utils.threadSleep(150);

        //设置模式三暂停时间
        bs = Utils.intToBytes(mode3_pause_time);
        utils.sendBytesData(new Byte[]{0x6e, 0x1d, (byte) (bs[0] + bs[1]), (byte) (bs[2] + bs[3])});
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SignSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {
    }

    @Override
    public void getProgressOnActionUp(SignSeekBar seekBar, int progress, float progressFloat) {
        // Fields change only when the finger lifts, so a save made mid-drag sends the last
        // released value.
        switch (seekBar.getId()) {
            case R.id.sb_mode2_startup_time:
                mode2_startup_time = progress;
                break;
            case R.id.sb_mode3_startup_time:
                mode3_startup_time = progress;
                break;
            case R.id.sb_mode3_pause_time:
                mode3_pause_time = progress;
                break;
            default:
                break;
        }
    }

    @Override
    public void getProgressOnFinally(SignSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {
    }


    @Override
    public void onUpdate(final String dataValue) {
        super.onUpdate(dataValue);
        // The bars are touched inside runOnUiThread, so this works whatever thread delivers the
        // reply.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataValue.equals(SAVE_SUCCESS)) {
                    saveAromaToLocate(); //数据保存程功，则将数据缓存一份到本地
                    showMessage(getString(R.string.m_save_success));
                } else if (dataValue.equals(SAVE_FAILURE)) {
                    showMessage(getString(R.string.m_save_failure));
                } else {
                    // Characters 4 to 8 are two bytes read big-endian by ByteBuffer and masked to
                    // 0 to 65535. For example, "6E10001E" gives 0x001E = 30 for mode 2. This
                    // expects at least eight characters in any reply that is not a save status.
                    int tempDegree = ByteBuffer.wrap(utils.hexStringToBytes(dataValue.substring(4, 8))).getShort() & 0xFFFF;
                    // The field follows the bar, so a save sends the reported value.
                    if (dataValue.substring(0, 4).equals(MODE2_STARTUP_TIME)) {
                        sb_mode2_startup_time.setProgress(tempDegree);
                        mode2_startup_time = tempDegree;
                    } else if (dataValue.substring(0, 4).equals(MODE3_STARTUP_TIME)) {
                        sb_mode3_startup_time.setProgress(tempDegree);
                        mode3_startup_time = tempDegree;
                    } else if (dataValue.substring(0, 4).equals(MODE3_PAUSE_TIME)) {
                        sb_mode3_pause_time.setProgress(tempDegree);
                        mode3_pause_time = tempDegree;
                    }
                }
            }
        });
    }
}
