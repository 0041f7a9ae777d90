/*
 * Robolectric tests of the remote control page reached by connecting one box. Key presses, holds,
 * cancels and drags are checked against the frames the box records. The tests also cover page
 * switching by view tags, the alarm and fan screens, a desk box's height and unit reports,
 * reconnecting after a dropped link, and recreation. open starts the list with the box, connects
 * row 0, keeps the page's Utils and clears the box's frames, so assertions see only frames sent
 * after connecting. Buttons are found by their shown text inside the page in fl_container. Touches
 * are sent as raw MotionEvents so the press, repeat and release handling runs as it would on a
 * device.
 */
package com.lordetor.rmcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.lordetor.rmcontrol.activity.AlarmClockActivity;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lordetor.rmcontrol.standin.ControlBox;
import com.lordetor.rmcontrol.standin.Host;
import com.lordetor.rmcontrol.tools.Utils;
import com.lordetor.rmcontrol.view.RichButton;
import com.lordetor.rmcontrol.view.RulerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemotePageTest {

    /**
     * Set by open in each test. page, key and count read them, so they are only valid after open
     * has run.
     */
    private ControlBox box;
    private MainActivity main;
    private RemoteActivity remote;
    private Utils utils;

    @Before
    public void setUp() {
        Host.prepare();
    }

    private void open(String name) {
        // Every box opened by name uses the same address and a signal of -50, so only the name
        // differs between tests.
        open(new ControlBox(name, "C0:FF:EE:00:00:01", -50, null));
    }

    private void open(ControlBox b) {
        box = b;
        main = Host.startMain(box);
        remote = Host.connect(main, 0);
        utils = Utils.getUtils(remote);
        // Drops the frames sent while connecting, so frames() holds only what the test's own
        // touches cause.
        box.clearFrames();
    }

    private View page() {
        // The current page is the first child of fl_container. Key lookups search only that page,
        // so after a page switch they find the new page's buttons.
        return ((ViewGroup) remote.findViewById(R.id.fl_container)).getChildAt(0);
    }

    private RichButton key(int text) {
        // Matches the button by its localized label, so lookups follow the resource strings rather
        // than view ids.
        return find(page(), remote.getString(text));
    }

    private static RichButton find(View v, String text) {
        // Depth-first search that returns the first RichButton whose text equals the label. It
        // returns null when none matches, and the caller then fails with a NullPointerException on
        // use.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RichButton b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        } else if (v instanceof RichButton && ((RichButton) v).getText().toString().equals(text)) {
            return (RichButton) v;
        }
        return null;
    }

    private static void touch(View v, int action, float x) {
        // Both downTime and eventTime are 0, and y is 1. A negative x places the pointer left of
        // the view, outside its bounds, which the drag-out test relies on.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void press(View v) {
        // A DOWN immediately followed by an UP at the same point, with no time in between, is a
        // short press.
        touch(v, MotionEvent.ACTION_DOWN, 1);
        touch(v, MotionEvent.ACTION_UP, 1);
    }

    // 6E cmd b2 b3 + low byte of the sum
    private static String frame(int cmd, int b2, int b3) {
        // Example: frame(1, 0, 0x24) sums 0x6E+0x01+0x00+0x24 = 0x93 and gives "6E01002493". The
        // mask keeps only the low byte once the sum passes 0xFF.
        return String.format("6E%02X%02X%02X%02X", cmd, b2, b3, (0x6E + cmd + b2 + b3) & 0xFF);
    }

    private int count(String f) {
        int n = 0;
        // Counts exact matches only, so repeats of one key can be counted among release and other
        // frames.
        for (String s : box.frames()) if (s.equals(f)) n++;
        return n;
    }

    @Test
    public void shortButtonSendsOneKeyFrame() {
        open("Bed A");
        press(key(R.string.rm_flat));
        // Waits 600 ms after the short press to show that nothing repeats: the list holds exactly
        // one frame.
        Host.idleFor(600);
        assertEquals(java.util.Collections.singletonList(frame(1, 0, 0x24)), box.frames());
    }

    @Test
    public void pageWorksAfterTheSystemRecreatesIt() {
        open("Bed A");
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(remote), "controller");
        // Recreation replaces the activity. The live instance must be taken from the controller
        // before key() is used, because key() searches remote.
        controller.recreate();
        remote = (RemoteActivity) controller.get();
        press(key(R.string.rm_flat));
        // No idle is needed: the press reaches the box at once, even on the recreated page.
        assertEquals(frame(1, 0, 0x24), box.lastFrame());
    }

    @Test
    public void cancelledHoldSendsReleaseAndFreesTheNextPress() {
        open("Bed A");
        touch(key(R.string.rm_head_up), MotionEvent.ACTION_DOWN, 1);
        Host.idleFor(250);
        // A cancel at 250 ms must still send the release frame, the low byte of 0x6E+1 giving
        // "6E0100006F".
        touch(key(R.string.rm_head_up), MotionEvent.ACTION_CANCEL, 1);
        assertEquals(frame(1, 0, 0), box.lastFrame());
        int n = box.frames().size();
        Host.idleFor(600);
        // No further frames arrive in the next 600 ms, so the repeat stopped with the cancel.
        assertEquals(n, box.frames().size());
        press(key(R.string.rm_flat));
        // The next short press still sends its own frame, so the cancelled hold left nothing
        // blocking new presses.
        assertEquals(frame(1, 0, 0x24), box.lastFrame());
    }

    @Test
    public void holdRepeatsKeyAndReleaseSendsCode00() {
        open("Bed A");
        RichButton up = key(R.string.rm_head_up);
        touch(up, MotionEvent.ACTION_DOWN, 1);
        // Held for 650 ms, the key frame for head up (0x20) must have been sent at least three
        // times.
        Host.idleFor(650);
        assertTrue(count(frame(1, 0, 0x20)) >= 3);
        touch(up, MotionEvent.ACTION_UP, 1);
        // Releasing must send the release frame "6E0100006F" as the last frame, and nothing may
        // follow it in the next 600 ms.
        assertEquals(frame(1, 0, 0), box.lastFrame());
        int n = box.frames().size();
        Host.idleFor(600);
        assertEquals(n, box.frames().size());
        // After a release the mode is -1. releaseAtModeMinusOneSendsNothing shows that at -1 a
        // later UP sends nothing.
        assertEquals(-1, utils.getComMode());
    }

    @Test
    public void footSelectionSendsExtraCommand() {
        open("Bed A");
        RichButton intensity = key(R.string.rm_intensity);
        press(intensity);
        // Intensity alone sends 0x2F.
        assertEquals(frame(1, 0, 0x2F), box.lastFrame());
        RichButton foot = key(R.string.rm_foot);
        press(foot);
        // Pressing foot swaps its background to rec_foot_press. Until head is pressed, intensity
        // then sends 0x30 instead of 0x2F.
        assertEquals(R.drawable.rec_foot_press, shadowOf(foot.getBackground()).getCreatedFromResId());
        press(intensity);
        assertEquals(frame(1, 0, 0x30), box.lastFrame());
        press(key(R.string.rm_head));
        press(intensity);
        assertEquals(frame(1, 0, 0x2F), box.lastFrame());
    }

    @Test
    public void tagZr01SwitchesPageAndZr00Returns() {
        open("Bed A");
        press(key(R.string.rm_more));
        // The more button switches to the "zr01" page without sending anything. The view tagged
        // "0235" on it is a SignSeekBar.
        assertEquals("zr01", utils.localInterfaceNo);
        assertTrue(page().findViewWithTag("0235") instanceof SignSeekBar);
        // The view tagged "zr00" leads back to the first page, which is found by its tag_head tag.
        press(page().findViewWithTag("zr00"));
        assertNotNull(page().findViewWithTag(remote.getString(R.string.tag_head)));
        assertTrue(box.frames().isEmpty());
    }

    @Test
    public void alarmButtonOpensAlarmClockWithPageCommands() {
        open("Bed A");
        // The alarm command list is already filled when the page opens, before the alarm button is
        // used.
        assertTrue(utils.alarmCommandList.contains(remote.getString(R.string.com_buzzer)));
        assertTrue(utils.alarmCommandList.contains(remote.getString(R.string.com_tv_return)));
        press(key(R.string.rm_alarm));
        // The alarm button only starts AlarmClockActivity; the box receives no frame.
        assertEquals(AlarmClockActivity.class.getName(),
                shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        assertTrue(box.frames().isEmpty());
    }

    @Test
    public void fanLevelSendsFanFrame() {
        open("Bed A");
        press(key(R.string.rm_more));
        press(key(R.string.rm_foot_fan));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_fan_2).performClick();
        // Fan level 2 sends command 0x0E with bytes 1 and 2: 0x6E+0x0E+0x01+0x02 = 0x7F gives
        // "6E0E01027F". The box stores the level, and the dialog closes.
        assertEquals(frame(0x0E, 1, 2), box.lastFrame());
        assertEquals(2, box.fanFoot);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tablePageFollowsBoxReports() {
        ControlBox desk = new ControlBox("WFRM Desk", "C0:FF:EE:00:00:02", -50, null);
        // The range start and unit are set before open, so the box reports them on connect. The
        // ruler must start at 50, and unit 1 shows as f_inch.
        desk.rangeStart = 50;
        desk.unit = 1;
        open(desk);
        Host.idle();
        RulerView ruler = remote.findViewById(R.id.rulerView);
        assertEquals(50, ruler.getStartNum());
        assertEquals(remote.getString(R.string.f_inch), ((TextView) remote.findViewById(R.id.tvUnit)).getText().toString());
        RichButton up = key(R.string.rm_up);
        // Up is held for 450 ms and then released. After idling, the box's height and the page's
        // value label must both read 83.
        touch(up, MotionEvent.ACTION_DOWN, 1);
        Host.idleFor(450);
        touch(up, MotionEvent.ACTION_UP, 1);
        Host.idle();
        assertEquals(83, box.height);
        assertEquals("83", ((TextView) remote.findViewById(R.id.tvValue)).getText().toString());

        // the user switches to cm, then the box reports cm: cm stays
        Switch unit = remote.findViewById(R.id.swUnit);
        unit.performClick();
        // The pushed report's checksum wraps: 0x6E+0x96 = 0x104, so only 0x04 is kept. The switch
        // must stay unchecked with the cm label showing.
        desk.push("6E96000004");
        Host.idle();
        assertFalse(unit.isChecked());
        assertEquals(remote.getString(R.string.f_cm), ((TextView) remote.findViewById(R.id.tvUnit)).getText().toString());
    }

    @Test
    public void touchAfterDropLinkReconnectsSameDevice() throws Exception {
        open("Bed A");
        // After the link drops, the next DOWN must start reconnecting and show the loading dialog
        // rather than sending a frame.
        box.dropLink();
        Host.idle();
        RichButton flat = key(R.string.rm_flat);
        touch(flat, MotionEvent.ACTION_DOWN, 1);
        assertTrue(utils.loadingDialog.isShow());
        // Polls up to 200 times, each with 10 ms of real sleep and an idle, until Utils reports a
        // connection and has cleared loadingDialog. The asserts that follow fail if that never
        // happens.
        for (int i = 0; i < 200 && !(utils.isConnected && utils.loadingDialog == null); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(box.isConnected());
        assertNull(utils.loadingDialog);
        // The same box is reconnected in place. The list screen starts nothing, and the DOWN that
        // triggered the reconnect sends no frame.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(box.frames().isEmpty());
        press(flat);
        assertEquals(frame(1, 0, 0x24), box.lastFrame());
    }

    @Test
    public void dragOutStopsRepeatButReleaseIsSent() {
        open("Bed A");
        RichButton up = key(R.string.rm_head_up);
        touch(up, MotionEvent.ACTION_DOWN, 1);
        Host.idleFor(250);
        // Moving to x = -20 leaves the view. The mode drops to 0, and the repeat stops for the
        // next 600 ms.
        touch(up, MotionEvent.ACTION_MOVE, -20);
        assertEquals(0, utils.getComMode());
        int n = box.frames().size();
        Host.idleFor(600);
        assertEquals(n, box.frames().size());
        touch(up, MotionEvent.ACTION_UP, -20);
        // The UP outside the view still sends the release frame, because the mode is 0, not -1.
        assertEquals(frame(1, 0, 0), box.lastFrame());
    }

    @Test
    public void releaseAtModeMinusOneSendsNothing() {
        open("Bed A");
        RichButton up = key(R.string.rm_head_up);
        touch(up, MotionEvent.ACTION_DOWN, 1);
        // Forcing the mode to -1 after the DOWN and clearing the frames it sent makes the UP send
        // nothing.
        utils.setComMode(-1);
        box.clearFrames();
        Host.idleFor(600);
        touch(up, MotionEvent.ACTION_UP, 1);
        assertTrue(box.frames().isEmpty());
        press(key(R.string.rm_stop));
        // The stop key still sends its frame (0x25), so the forced mode does not block later
        // presses.
        assertEquals(frame(1, 0, 0x25), box.lastFrame());
    }
}
