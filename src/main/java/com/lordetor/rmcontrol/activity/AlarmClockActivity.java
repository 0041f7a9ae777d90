/*
 * Alarm timer screen for a Bluetooth-controlled bed: the user picks a time, one bed action and any
 * massage actions, and the screen sends the control box the minutes left until that time plus one
 * command byte. initView binds the widgets and must run before initData, which shows only the rows
 * listed in utils.alarmCommandList, fills the two checkbox lists and re-checks boxes whose tags
 * were stored under "ALARM_CLOCK". setDataToControlBox turns the picker time (mHour/mMinute) into
 * a minute count, combineCommand maps the bed and massage choices to one command string, and
 * sendData writes two frames. onUpdate matches the box's reply: on a set reply it stores the
 * checked tags and shows the alarm icon, and on a cancel reply it clears them.
 */
package com.lordetor.rmcontrol.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 定时器
 */
public class AlarmClockActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private TimePicker time_picker;
    private CheckBox cb_tv;
    private CheckBox cb_snore;
    private CheckBox cb_zg;
    private CheckBox cb_lounge;
    private CheckBox cb_m1;
    private CheckBox cb_m2;
    private CheckBox cb_m3;
    private CheckBox cb_buzzer;
    private CheckBox cb_all_on;
    private CheckBox cb_head_on;
    private CheckBox cb_foot_on;

    private LinearLayout ll_tv;
    private LinearLayout ll_snore;
    private LinearLayout ll_zg;
    private LinearLayout ll_lounge;
    private LinearLayout ll_m1;
    private LinearLayout ll_m2;
    private LinearLayout ll_m3;
    private LinearLayout ll_buzzer;
    private LinearLayout ll_all_on;
    private LinearLayout ll_head_on;
    private LinearLayout ll_foot_on;

    private Button btn_icon;
    /**
     * Replies from the box, compared as whole strings in onUpdate; any other message is ignored
     * there.
     */
    private final String RESPONSE_ALARM_CLOCK_SET = "6E07010177";
    private final String RESPONSE_ALARM_CLOCK_CANCEL = "6E07010278";

    /**
     * Holds only the rows enabled in initData, in the order of utils.alarmCommandList, so this
     * order decides which checked bed box wins in setDataToControlBox.
     */
    private List<CheckBox> bedCheckBoxeList;  //床的按钮集合
    private List<CheckBox> masCheckBoxeList;  //床垫、右随动的按钮集合
    /**
     * -1 means the picker has not been moved; the time-changed listener in initData overwrites
     * both fields and nothing resets them.
     */
    private int mHour = -1;
    private int mMinute = -1;
    /**
     * 1440 minutes, the full-day delay used when the picker is untouched or equals the current
     * time.
     */
    private static final int TOTAL_MINS = 24 * 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock);
        // Order matters: initData reads time_picker, btn_icon and the checkboxes that initView
        // binds.
        initView();
        initData();
    }

    /**
     * 初始化控件
     */
    public void initView() {
        btn_icon = findViewById(R.id.btn_icon);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_set_alarm).setOnClickListener(this);
        findViewById(R.id.btn_cancel_alarm).setOnClickListener(this);

        time_picker = findViewById(R.id.time_picker);
        cb_tv = findViewById(R.id.cb_tv);
        cb_tv.setOnCheckedChangeListener(this);
        cb_snore = findViewById(R.id.cb_snore);
        cb_snore.setOnCheckedChangeListener(this);
        cb_zg = findViewById(R.id.cb_zg);
        cb_zg.setOnCheckedChangeListener(this);
        cb_lounge = findViewById(R.id.cb_lounge);
        cb_lounge.setOnCheckedChangeListener(this);
        cb_m1 = findViewById(R.id.cb_m1);
        cb_m1.setOnCheckedChangeListener(this);
        cb_m2 = findViewById(R.id.cb_m2);
        cb_m2.setOnCheckedChangeListener(this);
        cb_m3 = findViewById(R.id.cb_m3);
        cb_m3.setOnCheckedChangeListener(this);
        cb_buzzer = findViewById(R.id.cb_buzzer);
        cb_buzzer.setOnCheckedChangeListener(this);

        cb_all_on = findViewById(R.id.cb_all_on);
        cb_all_on.setOnCheckedChangeListener(this);
        cb_head_on = findViewById(R.id.cb_head_on);
        cb_head_on.setOnCheckedChangeListener(this);
        cb_foot_on = findViewById(R.id.cb_foot_on);
        cb_foot_on.setOnCheckedChangeListener(this);

        TextView tv_tv = findViewById(R.id.tv_tv);
        // For interface "WJRM" the first bed row keeps its cb_tv checkbox and command but is
        // labelled as reading mode.
        if (utils.localInterfaceNo.toUpperCase().equals("WJRM")) {
            tv_tv.setText(getString(R.string.f_reading_model));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                utils.backWithoutDisconnect(this);
                break;
            case R.id.btn_set_alarm:
                // With no Bluetooth connection, checkBluetoothStatus runs and nothing is sent.
                if (!utils.getBluetoothStatus()) {
                    checkBluetoothStatus();
                    return;
                }
                // setDataToControlBox uses TimePicker.setHour/setMinute, which need API 23, so on
                // older devices this button sends nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setDataToControlBox();
                }
                break;
            case R.id.btn_cancel_alarm:
                if (!utils.getBluetoothStatus()) {
                    checkBluetoothStatus();
                    return;
                }
                // The null skip list clears every stored entry before the cancel frames go out;
                // the cancel reply in onUpdate clears again but keeps "ICON".
                Utils.removeStringFromLocate("ALARM_CLOCK", null);  //删除缓存中该页面上的所有数据
                cancelAlarmToControlBox();
                break;
        }
    }

    /**
     * 取消定时器
     */
    private boolean cancelAlarmToControlBox() {
        // Same two frames as sendData, but the minute bytes and the command byte are zero; the 300
        // ms pause separates the writes.
        utils.sendBytesData(new Byte[]{0x6E, 0x05, 0x00, 0x00});
        utils.threadSleep(300);
        utils.sendBytesData(new Byte[]{0x6E, 0x06, 0x00, 0x00});
        utils.threadSleep(300);
        return true;
    }

    /**
     * 设置定时器
     * 传输数据给蓝牙盒子
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setDataToControlBox() {
        // Starts at the 1440-minute default and is replaced only when the picker was moved to a
        // different time; sendData reads elements 3 and 2 of this array.
        byte[] minute_bytes = Utils.intToBytes(TOTAL_MINS);
        int temp_hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int temp_minute = Calendar.getInstance().get(Calendar.MINUTE);
        int hour = 0;
        int minute = 0;
        //床或转向的命令
        String bed_command = null;
        // Takes the first checked bed box that has a tag; onCheckedChanged keeps at most one bed
        // box checked anyway.
        for (int i = 0; i < bedCheckBoxeList.size(); i++) {
            if (bedCheckBoxeList.get(i).isChecked()) {  //只有存在选中的按钮
                if (bedCheckBoxeList.get(i).getTag() != null) {
                    bed_command = bedCheckBoxeList.get(i).getTag().toString();
                    break;
                }
            }
        }
        //床垫、右随动的命令
        String mas_command = null;
        int selectCbCount = 0;  //记录当右边被选中的CheckBox的个数
        // Every checked massage box is counted, and mas_command keeps the tag of the last one
        // checked in list order.
        for (int i = 0; i < masCheckBoxeList.size(); i++) {
            if (masCheckBoxeList.get(i).isChecked()) {
                if (masCheckBoxeList.get(i).getTag() != null) {
                    mas_command = masCheckBoxeList.get(i).getTag().toString();
                    selectCbCount++;
                }
            }
        }
        // Two or more checked massage boxes are sent as a single "all on" command instead of
        // either one alone.
        if (selectCbCount >= 2) {   //如果同时选中了全部，则命令改为"全开"
            mas_command = getString(R.string.com_msg_on);
        }

        // With nothing selected, an error is shown and no frame is sent.
        if (bed_command == null && mas_command == null) {
            showMessage(getString(R.string.m_error_alarm_clock_command));
            return;
        }

        if (mHour != -1 && mMinute != -1) {     //TimePickView选择器动过该默认时间，即该部分选项被操作过
            // Picked time equal to the current time counts as a full day, so 1440 minutes are sent
            // instead of zero.
            if (mHour - temp_hour == 0 && mMinute - temp_minute == 0) {    //与当前时间相同，按一整天计算
                combineCommand(minute_bytes, bed_command, mas_command);
                return;
            }
            hour = mHour;
            minute = mMinute;
            // Minutes from now to the picked time, rolling into the next day when the time has
            // passed; e.g. now 10:20, picked 12:50: 30 + 2*60 = 150.
            if (minute - temp_minute >= 0) {    //差值判断分钟是否足够
                if (hour - temp_hour >= 0) {    //差值判断小时是否足够
                    minute = minute - temp_minute + (hour - temp_hour) * 60;    //计算小时
                } else {
                    // Picked hour already passed: e.g. now 10:20, picked 08:50: hour 32, 30 +
                    // 22*60 = 1350.
                    hour = hour + 24;
                    minute = minute - temp_minute + (hour - temp_hour) * 60;    //计算小时
                }
            } else {    //分钟差值判断不足
                //如果此时还是时间差值的情况，即小时不足，则以设置时间的前一个小时，和要求的分钟来计算
                if (hour - temp_hour > 0) {
                    // Borrow an hour to cover the minutes: e.g. now 10:20, picked 12:10: hour 11,
                    // minute 70, 50 + 60 = 110.
                    hour = hour - 1;
                    minute = minute + 60;
                    minute = minute - temp_minute + (hour - temp_hour) * 60;    //计算小时
                } else {    //消耗的时间大于设置时间，并跨天的情况，需要向前再获取一个小时
                    // Same hour with earlier minutes, or an earlier hour, goes to the next day
                    // with a borrowed hour: e.g. now 10:20, picked 10:10: hour 33, 70 - 20 + 23*60
                    // = 1430, i.e. 23 h 50 min.
                    hour = hour + 24 - 1;   //此时小时应该是当前时间+剩余小时
                    minute = minute + 60;
                    minute = minute - temp_minute + (hour - temp_hour) * 60;    //计算小时
                }
            }
            minute_bytes = Utils.intToBytes(minute);    //转成byte
            //组合命令给控制盒
            combineCommand(minute_bytes, bed_command, mas_command);
        } else {    //没有使用过TimePickView，用以赋默认值
            //组合命令给控制盒
            combineCommand(minute_bytes, bed_command, mas_command);
            // After sending the full-day command, the picker is set to the current time.
            time_picker.setHour(temp_hour);
            time_picker.setMinute(temp_minute);
        }
    }

    /**
     * 组合命令给蓝牙控制盒
     */
    private void combineCommand(byte[] minute_bytes, String bed_command, String mas_command) {
        // Chooses the one command string for the box: a lone side is sent as is, and a pair is
        // mapped to its combined command.
        if (mas_command == null) {  //左边的按钮未选择，即只有单独床或转向的部分
            sendData(minute_bytes, bed_command);
        } else if (bed_command == null) {  //单独床垫、右随动的部分
            sendData(minute_bytes, mas_command);
        } else {    //组合状态
            // A pair whose strings match no branch, such as com_m2_return, com_m3_return or an
            // unmatched massage command, sends nothing.
            if (bed_command.equals(getString(R.string.com_tv_return))) {
                if (mas_command.equals(getString(R.string.com_msg_on))) {
                    sendData(minute_bytes, getString(R.string.com_tv_all_on));
                } else if (mas_command.equals(getString(R.string.com_msg_first_intensity_inc))) {
                    sendData(minute_bytes, getString(R.string.com_tv_head_on));
                } else if (mas_command.equals(getString(R.string.com_msg_second_intensity_inc))) {
                    sendData(minute_bytes, getString(R.string.com_tv_foot_on));
                }
            } else if (bed_command.equals(getString(R.string.com_snore_return))) {
                if (mas_command.equals(getString(R.string.com_msg_on))) {
                    sendData(minute_bytes, getString(R.string.com_snore_all_on));
                } else if (mas_command.equals(getString(R.string.com_msg_first_intensity_inc))) {
                    sendData(minute_bytes, getString(R.string.com_snore_head_on));
                } else if (mas_command.equals(getString(R.string.com_msg_second_intensity_inc))) {
                    sendData(minute_bytes, getString(R.string.com_snore_foot_on));
                }
            } else if (bed_command.equals(getString(R.string.com_zg_return))) {
                if (mas_command.equals(getString(R.string.com_msg_on))) {
                    sendData(minute_bytes, getString(R.string.com_zg_all_on));
                } else if (mas_command.equals(getString(R.string.com_msg_first_intensity_inc))) {
                    sendData(minute_bytes, getString(R.string.com_zg_head_on));
                } else if (mas_command.equals(getString(R.string.com_msg_second_intensity_inc))) {
                    sendData(minute_bytes, getString(R.string.com_zg_foot_on));
                }
            } else if (bed_command.equals(getString(R.string.com_buzzer))) {
                // Buzzer ignores the massage choice and sends its own command.
                sendData(minute_bytes, getString(R.string.com_buzzer));
            } else if (bed_command.equals(getString(R.string.com_lounge_return))) {
                //归平没有组合命令，不发送
            } else if (bed_command.equals(getString(R.string.com_m1_return))) {
                if (mas_command.equals(getString(R.string.com_msg_on))) {
                    sendData(minute_bytes, getString(R.string.com_m1_all_on));
                } else if (mas_command.equals(getString(R.string.com_msg_first_intensity_inc))) {
                    sendData(minute_bytes, getString(R.string.com_m1_head_on));
                } else if (mas_command.equals(getString(R.string.com_msg_second_intensity_inc))) {
                    sendData(minute_bytes, getString(R.string.com_m1_foot_on));
                }
            }
        }
    }

    /**
     * 发送命令给蓝牙盒子
     *
     * @param minute_bytes 分钟转的byte
     * @param commandStr   发送的命令
     */
    private void sendData(byte[] minute_bytes, String commandStr) {
        // First frame (0x05) carries minute_bytes[3]; the second (0x06) carries minute_bytes[2]
        // and the first byte decoded from the hex command string. Each write is followed by a 300
        // ms pause.
        utils.sendBytesData(new Byte[]{0x6E, 0x05, minute_bytes[3], 0x00});
        utils.threadSleep(300);
        utils.sendBytesData(new Byte[]{0x6E, 0x06, minute_bytes[2], Utils.hexStringToBytes(commandStr)[0]});
        utils.threadSleep(300);
    }

    /**
     * 蓝牙回调数据
     */
    @Override
    public void onUpdate(final String message) {
        super.onUpdate(message);
        // The reply handler touches views, so the work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message.equals(RESPONSE_ALARM_CLOCK_SET)) { //设置定时器
                    // Each checked box's tag is stored as both key and value; initData later
                    // treats any stored value of non-zero length as checked.
                    HashMap<String, String> map = new HashMap<>();
                    for (int i = 0; i < bedCheckBoxeList.size(); i++) {
                        if (bedCheckBoxeList.get(i).isChecked()) {
                            map.put(bedCheckBoxeList.get(i).getTag().toString(), bedCheckBoxeList.get(i).getTag().toString());
                        }
                    }
                    for (int i = 0; i < masCheckBoxeList.size(); i++) {
                        if (masCheckBoxeList.get(i).isChecked()) {
                            map.put(masCheckBoxeList.get(i).getTag().toString(), masCheckBoxeList.get(i).getTag().toString());
                        }
                    }
                    Utils.saveStringToLocate("ALARM_CLOCK", map);
                    btn_icon.setBackgroundResource(R.drawable.alarm_clock);
                    showMessage(getString(R.string.m_set_alarm_clock_success));
                } else if (message.equals(RESPONSE_ALARM_CLOCK_CANCEL)) { //取消定时器
                    // Clears every "ALARM_CLOCK" entry except "ICON".
                    ArrayList<String> skiplist = new ArrayList<>(Arrays.asList(new String[]{"ICON"}));
                    Utils.removeStringFromLocate("ALARM_CLOCK", skiplist);  //清空本地数据库所有数据,除了ICON标志，其余均删掉
                    btn_icon.setBackgroundResource(0);  //删掉闹钟指令
                    showMessage(getString(R.string.m_cancel_alarm_clock_success));
                }
            }
        });
    }

    /**
     * 初始数据
     * 初始化控件，并且根据配置文件，去除不存在的功能
     */
    public void initData() {
        bedCheckBoxeList = new ArrayList<>();
        masCheckBoxeList = new ArrayList<>();
        // Records the picked time; setDataToControlBox uses it only once both fields differ from
        // -1.
        time_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;  //小时
                mMinute = minute;   //分钟
            }
        });

        //先将所有功能隐藏
        ll_tv = findViewById(R.id.ll_tv);
        // All rows start hidden, so a feature appears only if its command string is in
        // utils.alarmCommandList.
        ll_tv.setVisibility(View.GONE);
        ll_snore = findViewById(R.id.ll_snore);
        ll_snore.setVisibility(View.GONE);
        ll_zg = findViewById(R.id.ll_zg);
        ll_zg.setVisibility(View.GONE);
        ll_lounge = findViewById(R.id.ll_lounge);
        ll_lounge.setVisibility(View.GONE);
        ll_m1 = findViewById(R.id.ll_m1);
        ll_m1.setVisibility(View.GONE);
        ll_m2 = findViewById(R.id.ll_m2);
        ll_m2.setVisibility(View.GONE);
        ll_m3 = findViewById(R.id.ll_m3);
        ll_m3.setVisibility(View.GONE);
        ll_buzzer = findViewById(R.id.ll_buzzer);
        ll_buzzer.setVisibility(View.GONE);
        ll_all_on = findViewById(R.id.ll_all_on);
        ll_all_on.setVisibility(View.GONE);
        ll_head_on = findViewById(R.id.ll_head_on);
        ll_head_on.setVisibility(View.GONE);
        ll_foot_on = findViewById(R.id.ll_foot_on);
        ll_foot_on.setVisibility(View.GONE);
        //根据要求展示相应的功能
        for (int i = 0; i < utils.alarmCommandList.size(); i++) {
            if (utils.alarmCommandList.get(i).equals(getString(R.string.com_tv_return))) {   //调零-看电视
                ll_tv.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_tv);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_snore_return))) {   //调零-防打鼾
                ll_snore.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_snore);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_zg_return))) {   //调零-防鼾斯
                ll_zg.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_zg);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_lounge_return))) { //归平
                ll_lounge.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_lounge);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_m1_return))) { //防失眠-M1
                ll_m1.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_m1);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_m2_return))) { //防失眠-M2
                ll_m2.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_m2);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_m3_return))) {    //防失眠_M3
                ll_m3.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_m3);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_buzzer))) { //蜂鸣器
                ll_buzzer.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_buzzer);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_msg_on))) { //按摩-全开
                ll_all_on.setVisibility(View.VISIBLE);
                masCheckBoxeList.add(cb_all_on);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_msg_first_intensity_inc))) {   //按摩-脖子腰部加强
                ll_head_on.setVisibility(View.VISIBLE);
                masCheckBoxeList.add(cb_head_on);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_msg_second_intensity_inc))) {    //按摩-腿部加强
                ll_foot_on.setVisibility(View.VISIBLE);
                masCheckBoxeList.add(cb_foot_on);
            }
        }
        //判断床的按钮  是否存在闹钟标志，存在时，添加图标
        for (int j = 0; j < bedCheckBoxeList.size(); j++) {
            // A stored tag re-checks its box and shows the icon. Because the listener from
            // initView is already set, setChecked triggers onCheckedChanged, so when several bed
            // tags are stored only the last in list order stays checked.
            if (Utils.readStringFromLocate("ALARM_CLOCK", null, bedCheckBoxeList.get(j).getTag().toString()).length() > 0) {
                bedCheckBoxeList.get(j).setChecked(true);
                btn_icon.setBackgroundResource(R.drawable.alarm_clock);
            }
        }
        //判断床垫按钮  是否存在闹钟标志，存在时，添加图标
        for (int j = 0; j < masCheckBoxeList.size(); j++) {
            Log.e("AlarmClock", "initData: " + masCheckBoxeList.get(j));
            // Massage boxes are restored the same way, but more than one can stay checked, since
            // onCheckedChanged ignores them.
            if (Utils.readStringFromLocate("ALARM_CLOCK", null, masCheckBoxeList.get(j).getTag().toString()).length() > 0) {
                masCheckBoxeList.get(j).setChecked(true);
                btn_icon.setBackgroundResource(R.drawable.alarm_clock);
            }
        }
    }

    /**
     * 定时器勾选方法回调
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking is ignored; the three massage boxes may be combined freely.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.cb_all_on:    //全开
                case R.id.cb_foot_on:   //腿部加强
                case R.id.cb_head_on:
                    break;
                default:
                    // Makes bed boxes act like radio buttons: the clicked one stays checked and
                    // the rest of the list is unchecked. Those unchecks call back here with
                    // isChecked false and stop at the check above.
                    for (int i = 0; i < bedCheckBoxeList.size(); i++) {
                        if (buttonView.getId() == bedCheckBoxeList.get(i).getId()) {
                            bedCheckBoxeList.get(i).setChecked(true);
                        } else {
                            bedCheckBoxeList.get(i).setChecked(false);
                        }
                    }
                    break;
            }
        }
    }
}
