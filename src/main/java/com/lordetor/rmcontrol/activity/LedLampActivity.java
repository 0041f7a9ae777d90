/*
 * Controls an LED lamp in two ways. A colour picker streams colour frames to the device while the
 * user drags, and a seek bar sets a startup time in seconds, where 0 means kept on; the time is
 * sent and cached on save. A background thread started in initData polls sendFlag and writes the
 * shared bytes frame to the Bluetooth write characteristic, and only the picker listener raises
 * that flag. The last colour and time are kept in a per-device SharedPreferences file and restored
 * when the screen opens; the restored colour is written straight to the device. onDestroy clears
 * threadFlag to end the sender.
 */
package com.lordetor.rmcontrol.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lordetor.rmcontrol.tools.Utils;
import com.lordetor.rmcontrol.view.SeekBarColorPicker;

public class LedLampActivity extends BaseActivity {
    private static final String TAG = "colin";
    private SeekBarColorPicker mSeekBarColorPicker;

    private SignSeekBar sb_led_lamp_time;
    private TextView tv_led_setting,tv_time,tv_unit;

    /**
     * threadFlag keeps the sender loop alive, and sendFlag asks it for one write. Both are
     * volatile because the sender thread and the UI thread share them.
     */
    private volatile boolean threadFlag = true;
    private byte[] bytes = new byte[10];
    private volatile boolean sendFlag = false;
    /**
     * Default startup time of 300 s, the bar's maximum, used until the preferences supply one.
     */
    private int totalSecs = 300;
    /**
     * Colour as six hex digits without "#", saved on save; readDataFromLocate sets it to null when
     * nothing is stored.
     */
    private String rgb = "00FF00";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led_lamp);
        initView();
        initData();
    }


    /**
     * The two colour frames for "RRGGBB". A fresh zeroed array is needed because the checksum
     * bytes are built with +=.
     */
    private byte[] buildColorFrames(String rgb) {
        // Red goes in frame 1, green and blue in frame 2, and sums wrap to 8 bits. If
        // hexStringToBytes gives 00 FF 00 for "00FF00", frame 1 is 6E 0C FF 00. Its checksum is
        // 110+12−1 = 121 = 0x79, because 0xFF is −1 as a byte. Frame 2 is 6E 0D FF 00, with
        // checksum 0x7A.
        byte[] tempBytes = utils.hexStringToBytes(rgb);
        byte[] frame = new byte[10];
        frame[0] = 0x6e;
        frame[1] = 0x0c;
        frame[2] = (byte) 0xff;
        frame[3] = tempBytes[0];
        for (int i = 0; i < 4; i++) {
            frame[4] += frame[i];
        }
        frame[5] = 0x6e;
        frame[6] = 0x0d;
        frame[7] = tempBytes[1];
        frame[8] = tempBytes[2];
        // The bound length − 1 stops at index 8, so checksum slot 9 is not added into itself.
        for (int i = 5; i < frame.length - 1; i++) {
            frame[9] += frame[i];
        }
        return frame;
    }

    //读取本地数据
    private void readDataFromLocate() {
        SharedPreferences sp_data = getSharedPreferences(utils.bleDevice.device.getAddress() + "LED_LAMP", Context.MODE_PRIVATE);
        // The lookup overwrites rgb, so with nothing stored rgb is null until a colour is picked;
        // the picker and the lamp are left as they are.
        rgb = sp_data.getString("RGB", null);
        if (rgb != null) {
            mSeekBarColorPicker.setColorByhtmlRGB("#" + rgb);
            bytes = buildColorFrames(rgb);
            // Written directly rather than through sendFlag, so the restored colour reaches the
            // lamp once on open when a link exists.
            if (utils.bleGatt != null && utils.bleGattCharacteristicWrite != null) {
                utils.bleGattCharacteristicWrite.setValue(bytes);
                utils.bleGatt.writeCharacteristic(utils.bleGattCharacteristicWrite);
            }
        }

        String tmpStr = sp_data.getString("STARTUP_TIME", null);
        if (tmpStr != null) {
            totalSecs = Integer.parseInt(tmpStr);
        }

        // Needs initView to have looked up the label views and the bar.
        setLedLampUi(totalSecs);
        sb_led_lamp_time.setProgress(totalSecs);
    }



    private void setLedLampUi(int totalSecs) {
        // 0 s hides the number and unit and shows the keep-on text, then returns so the visibility
        // and label resets at the end are skipped.
        if(totalSecs ==0){
            tv_led_setting.setText(getString(R.string.f_led_keep_on));
            tv_led_setting.setTextColor(ContextCompat.getColor(this, R.color.scan_dot));
            tv_time.setVisibility(View.GONE);
            tv_unit.setVisibility(View.GONE);
            return;
        }else if(totalSecs ==1){
            tv_time.setText(String.valueOf(totalSecs));
            tv_unit.setText(getString(R.string.f_unit_sec));
        }else if(totalSecs < 60){
            tv_time.setText(String.valueOf(totalSecs));
            tv_unit.setText(getString(R.string.f_unit_secs));
        }else if(totalSecs <120){
            tv_time.setText(String.valueOf(totalSecs/60));
            tv_unit.setText(getString(R.string.f_unit_min));
        }else {
            tv_time.setText(String.valueOf(totalSecs/60));
            tv_unit.setText(getString(R.string.f_unit_mins));
        }

        tv_led_setting.setText(getString(R.string.f_led_setting));
        tv_led_setting.setTextColor(ContextCompat.getColor(this, R.color.text_color_normal));

        tv_time.setVisibility(View.VISIBLE);
        tv_unit.setVisibility(View.VISIBLE);
    }

    /**
     * 数据的初始化
     */
    public void initData() {
        // Flags are reset before starting, so the new sender begins with no pending write.
        sendFlag = false;
        threadFlag = true;
        //新开一个线程，不断的发送指令给硬件
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (threadFlag) {
                    if (sendFlag) {
                        // Cleared before the write, so a colour picked meanwhile is sent next.
                        sendFlag = false;
                        if (utils.bleGatt != null && utils.bleGattCharacteristicWrite != null) {
                            utils.bleGattCharacteristicWrite.setValue(bytes);
                            utils.bleGatt.writeCharacteristic(utils.bleGattCharacteristicWrite);
                        }
                        utils.threadSleep(150);
                    }
                }
            }
        }).start();

        readDataFromLocate();//数据读取
    }

    /**
     * 视图初始化
     */
    public void initView() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        tv_led_setting = findViewById(R.id.tv_led_setting);
        tv_time = findViewById(R.id.tv_time);
        tv_unit = findViewById(R.id.tv_unit);
        mSeekBarColorPicker = findViewById(R.id.mSeekBarColorPicker);
        //颜色滚动条的监听
        mSeekBarColorPicker.setSeekBarColorPickerChangeListener(new SeekBarColorPicker.SeekBarColorPickerChangeListener() {
            @Override
            public void onProgressChange(SeekBarColorPicker colorSeekBar, int progress, String selectHtmlRGBStr) {
                // Every move rebuilds the frames; the sender writes the latest at most once per
                // 150 ms, so the last colour always goes out.
                // Handed over whole, so the sender never reads a half-built frame.
                bytes = buildColorFrames(selectHtmlRGBStr);
                rgb = selectHtmlRGBStr;
                sendFlag = true;
            }
        });

        //时间滚动条的监听
        sb_led_lamp_time = findViewById(R.id.sign_seek_bar);
        // Range 0 to 300 s in five sections of 60 s; the starting progress is the default until
        // readDataFromLocate moves it.
        sb_led_lamp_time.getConfigBuilder()
                .min(0)
                .max(300)
                .progress(totalSecs)
                .sectionCount(5)
                .thumbColor(ContextCompat.getColor(this, R.color.sign_seek_bar_trace))
                .sectionTextColor(ContextCompat.getColor(this, R.color.sign_seek_bar_text))
                .sectionTextSize(15)
                .setUnit((getString(R.string.f_unit_sec)))
                .sectionTextPosition(2)
                .build();
        sb_led_lamp_time.setOnProgressChangedListener(new SignSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                // The label follows the bar during the drag, but the time reaches the device only
                // on save.
                totalSecs = progress;
                setLedLampUi(totalSecs);
            }

            @Override
            public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {
            }

            @Override
            public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
            }
        });

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_back:
                utils.backWithoutDisconnect(this);
                break;
            case R.id.btn_save:
                // Save sends only the startup time, since the colour was already sent while
                // picking. Success is shown right after the send and the local write, without
                // waiting for a reply from the device.
                if (utils.getBluetoothStatus() == false) {
                    checkBluetoothStatus();
                    return;
                }
                byte[] startupTimes = utils.intToBytes(totalSecs);
                // The startup time frame is 0x6E 0x0B, followed by the two low bytes of
                // intToBytes, high byte first.
                utils.sendBytesData(new Byte[]{0x6e, 0x0b, startupTimes[2], startupTimes[3]});
                SharedPreferences sp = getSharedPreferences(utils.bleDevice.device.getAddress() + "LED_LAMP", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("RGB", rgb);
                edit.putString("STARTUP_TIME", String.valueOf(totalSecs));
                edit.commit();
                utils.showDialog(this, getString(R.string.m_save_success));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the sender loop at its next check of threadFlag.
        threadFlag = false;
        super.onDestroy();
    }

    //下面三个按钮设置预设颜色
    public void btBlue(View view) {
        // Preset colours in "#RRGGBB" form, the same form readDataFromLocate passes to the picker.
        mSeekBarColorPicker.setColorByhtmlRGB("#01DDFF");
    }

    public void btGreen(View view) {
        mSeekBarColorPicker.setColorByhtmlRGB("#98CB00");
    }

    public void btRed(View view) {
        mSeekBarColorPicker.setColorByhtmlRGB("#ff4444");
    }
}
