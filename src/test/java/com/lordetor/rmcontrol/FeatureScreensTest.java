/*
 * Drives the alarm, LED lamp and aroma screens end to end under Robolectric against a ControlBox
 * object. setUp prepares Host, connects to a box named BED-01 and keeps the remote screen that
 * results. Helpers reach each feature screen through the remote's alarm key or through the
 * settings list, opening the next started Activity and keeping its controller for tearDown. The
 * assertions compare the hex frames the box received, the values it stored, the latest toast or
 * dialog, and what a reopened screen restores. Host.idle lets posted work run between steps.
 */
package com.lordetor.rmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lordetor.rmcontrol.activity.AlarmClockActivity;
import com.lordetor.rmcontrol.activity.AromaActivity;
import com.lordetor.rmcontrol.activity.LedLampActivity;
import com.lordetor.rmcontrol.activity.SettingActivity;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lordetor.rmcontrol.standin.ControlBox;
import com.lordetor.rmcontrol.standin.Host;
import com.lordetor.rmcontrol.view.RichButton;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeatureScreensTest {
    private ControlBox box;
    private Activity remote;
    /**
     * Every controller built by open is kept here, so that tearDown can destroy it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Host.prepare();
        box = new ControlBox("BED-01", "C0:FF:EE:00:00:05", -50, null);
        remote = Host.connect(Host.startMain(box), 0);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();   // ends the LED screen's sender thread
        }
    }

    private <T extends Activity> T open(Activity from, Class<T> cls) {
        // Builds the Activity from the Intent the previous screen just started, so it must be
        // called right after the action that starts that screen.
        ActivityController<T> c = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup();
        opened.add(c);
        Host.idle();
        return c.get();
    }

    /** the remote page's alarm key, as a finger presses it */
    private AlarmClockActivity openAlarm() {
        // Only ACTION_DOWN is dispatched, to each RichButton with press status 3; the Intent this
        // starts is then picked up by open.
        for (View v : remote.findViewById(R.id.fl_container).getTouchables()) {
            if (v instanceof RichButton && ((RichButton) v).getPressStatus() == 3) {
                touch(v, MotionEvent.ACTION_DOWN, 1);
            }
        }
        return open(remote, AlarmClockActivity.class);
    }

    private <T extends Activity> T openFromSettings(int row, Class<T> cls) {
        remote.findViewById(R.id.btn_setting).performClick();
        SettingActivity setting = open(remote, SettingActivity.class);
        setting.findViewById(row).performClick();
        return open(setting, cls);
    }

    private static void touch(View v, int action, float x) {
        // x places the touch along the view and y at its vertical centre; the down time is 0 and
        // the event time is the current uptime.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0));
    }

    /** a finger put down and lifted at this fraction of the bar's track */
    private static void drag(SeekBar bar, float fraction) {
        // The touch lands inside the padded track, so fractions 0 and 1 reach the two ends, e.g.
        // 1/3 of the 0 to 360 colour bar gives hue 120.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        touch(bar, MotionEvent.ACTION_DOWN, x);
        touch(bar, MotionEvent.ACTION_UP, x);
        Host.idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void waitForFrames(String... expected) throws InterruptedException {
        // Polls at most 100 times at 20 ms, about 2 s in all, so frames the LED screen sends from
        // its own thread have time to arrive; the failure message lists the frames actually
        // received.
        for (int i = 0; i < 100 && !box.frames().containsAll(Arrays.asList(expected)); i++) {
            Thread.sleep(20);
        }
        assertTrue(box.frames().toString(), box.frames().containsAll(Arrays.asList(expected)));
        Thread.sleep(300);   // the sender is free again
    }

    private boolean iconShown(Activity a) {
        View icon = a.findViewById(R.id.btn_icon);
        // The icon counts as shown only when its background was created from alarm_clock.
        return icon.getBackground() != null
                && shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.alarm_clock;
    }

    @Test
    public void alarmWithBedAndMassageIsSetAndRestored() {
        AlarmClockActivity alarm = openAlarm();
        Calendar now = Calendar.getInstance();
        TimePicker picker = alarm.findViewById(R.id.time_picker);
        // Setting the alarm one hour ahead is why the box is expected to receive about 60 minutes.
        picker.setHour((now.get(Calendar.HOUR_OF_DAY) + 1) % 24);
        picker.setMinute(now.get(Calendar.MINUTE));
        ((CheckBox) alarm.findViewById(R.id.cb_tv)).setChecked(true);
        ((CheckBox) alarm.findViewById(R.id.cb_head_on)).setChecked(true);
        alarm.findViewById(R.id.btn_set_alarm).performClick();
        Host.idle();

        assertTrue("minutes " + box.alarmMinutes, box.alarmMinutes == 60 || box.alarmMinutes == 59); // the clock may tick
        assertEquals(alarm.getString(R.string.com_tv_head_on), box.alarmCommand);
        assertTrue(iconShown(alarm));
        assertEquals(alarm.getString(R.string.m_set_alarm_clock_success), toast());

        // Reopening the screen checks that the checkboxes and the icon are restored, not just kept
        // by the old Activity.
        alarm.finish();
        AlarmClockActivity again = openAlarm();
        assertTrue(((CheckBox) again.findViewById(R.id.cb_tv)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_head_on)).isChecked());
        assertTrue(iconShown(again));
    }

    @Test
    public void alarmCancelSendsZeroFramesAndClearsIt() {
        AlarmClockActivity alarm = openAlarm();
        ((CheckBox) alarm.findViewById(R.id.cb_buzzer)).setChecked(true);
        alarm.findViewById(R.id.btn_set_alarm).performClick();
        // The frames from setting the alarm are cleared so only the cancel frames are compared;
        // their checksums are 6E+05=73 and 6E+06=74.
        box.clearFrames();
        alarm.findViewById(R.id.btn_cancel_alarm).performClick();
        Host.idle();

        assertEquals(Arrays.asList("6E05000073", "6E06000074"), box.frames());
        assertNull(box.alarmCommand);
        assertTrue(!iconShown(alarm));
        assertEquals(alarm.getString(R.string.m_cancel_alarm_clock_success), toast());
        alarm.finish();
        assertTrue(!((CheckBox) openAlarm().findViewById(R.id.cb_buzzer)).isChecked());
    }

    @Test
    public void alarmWithNothingCheckedIsRefused() {
        AlarmClockActivity alarm = openAlarm();
        box.clearFrames();
        // With no checkbox ticked, the screen must refuse before sending anything.
        alarm.findViewById(R.id.btn_set_alarm).performClick();
        Host.idle();

        assertEquals(alarm.getString(R.string.m_error_alarm_clock_command), toast());
        assertTrue(box.frames().isEmpty());
    }

    @Test
    public void ledColourPickedAndPresetSendColourFrames() throws Exception {
        LedLampActivity led = openFromSettings(R.id.ll_led_lamp, LedLampActivity.class);
        drag(led.findViewById(R.id.mSeekBarColorPicker), 1 / 3f);   // hue 120
        // These checksums wrap past FF: 6E+0C+FF+00 is 179, leaving 79.
        waitForFrames("6E0CFF0079", "6E0DFF007A");

        preset(led, R.string.feat_blue);
        waitForFrames("6E0CFF017A", "6E0DDDFF57");
        preset(led, R.string.feat_green);
        preset(led, R.string.feat_red);      // while green is still being sent: red is sent last
        // Red's frames must arrive even though green's were still going out; 6E+0D+44+44 is 103,
        // leaving checksum 03.
        waitForFrames("6E0CFFFF78", "6E0D444403");
    }

    private static void preset(Activity led, int name) {
        // The preset buttons are found by their text among the views next to the colour bar.
        ViewGroup presets = (ViewGroup) led.findViewById(R.id.mSeekBarColorPicker).getParent();
        for (View v : presets.getTouchables()) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(led.getString(name))) {
                v.performClick();
            }
        }
    }

    @Test
    public void ledTimeIsSavedAndRestored() {
        LedLampActivity led = openFromSettings(R.id.ll_led_lamp, LedLampActivity.class);
        drag(led.findViewById(R.id.sign_seek_bar), 0.9f);   // 270 s of 0..300, more than one byte
        // The time label is expected to show 4 for the 270 s setting.
        assertEquals("4", ((TextView) led.findViewById(R.id.tv_time)).getText().toString());
        led.findViewById(R.id.btn_save).performClick();
        Host.idle();

        // 270 is 010E and goes out as two bytes; 6E+0B+01+0E gives checksum 88.
        assertTrue(box.frames().contains("6E0B010E88"));
        assertEquals(270, box.ledSeconds);
        // On this screen success is shown in a dialog, read from its message view, while the aroma
        // screen uses a toast.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(led.getString(R.string.m_save_success), message.getText().toString());
        led.finish();
        LedLampActivity again = openFromSettings(R.id.ll_led_lamp, LedLampActivity.class);
        assertEquals(270f, ((SignSeekBar) again.findViewById(R.id.sign_seek_bar)).getProgressFloat(), 0f);
        assertEquals(again.getString(R.string.f_unit_mins), ((TextView) again.findViewById(R.id.tv_unit)).getText().toString());
    }

    @Test
    public void aromaIsSavedAndKept() {
        AromaActivity aroma = openFromSettings(R.id.ll_aroma, AromaActivity.class);
        drag(aroma.findViewById(R.id.sb_mode3_pause_time), 1f);
        aroma.findViewById(R.id.btn_save).performClick();
        Host.idle();

        // Dragging to the end of the bar is expected to store 12 as the third value.
        assertEquals("[1, 1, 12]", Arrays.toString(box.aroma));
        assertEquals(aroma.getString(R.string.m_save_success), toast());
        aroma.finish();
        AromaActivity again = openFromSettings(R.id.ll_aroma, AromaActivity.class);
        assertEquals(12f, ((SignSeekBar) again.findViewById(R.id.sb_mode3_pause_time)).getProgressFloat(), 0f);
    }

    @Test
    public void aromaFailureAnswerIsShown() {
        box.refuseSaves(true);
        AromaActivity aroma = openFromSettings(R.id.ll_aroma, AromaActivity.class);
        drag(aroma.findViewById(R.id.sb_mode3_pause_time), 1f);
        aroma.findViewById(R.id.btn_save).performClick();
        Host.idle();

        assertEquals(aroma.getString(R.string.m_save_failure), toast());
        // A refused save leaves the box's stored aroma values unchanged.
        assertEquals("[1, 1, 2]", Arrays.toString(box.aroma));
    }

    @Test
    public void aromaReportMovesItsBar() {
        AromaActivity aroma = openFromSettings(R.id.ll_aroma, AromaActivity.class);
        // 2A is 42, and 6E+11+00+2A gives checksum A9.
        box.push("6E11002AA9");   // mode 3 run time 42
        Host.idle();

        assertEquals(42f, ((SignSeekBar) aroma.findViewById(R.id.sb_mode3_startup_time)).getProgressFloat(), 0f);
        // Saving right after the report shows that the screen keeps the reported value, not only
        // displays it.
        aroma.findViewById(R.id.btn_save).performClick();   // saved as reported
        Host.idle();
        assertEquals("[1, 42, 2]", Arrays.toString(box.aroma));
    }
}
