/*
 * Robolectric tests of the device list screen. Each test starts MainActivity through Host with
 * ControlBox objects that advertise a name, an address, a signal strength and an optional group.
 * The tests then check row order and content, the refresh, the ten-second scan limit, the
 * Bluetooth and location prompts, connecting, and the back key. Connecting row 0 through Host
 * returns the RemoteActivity. After that, Utils.getUtils exposes the connection state, and the
 * frames the box records are compared as hex strings. Results that come from the scan timer or
 * from box replies are only asserted after Host.idle or Host.idleFor.
 */
package com.lordetor.rmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.RuntimeEnvironment;

import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.standin.ControlBox;
import com.lordetor.rmcontrol.standin.Host;
import com.lordetor.rmcontrol.tools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        // Runs ahead of every test, so Host's setup is in place before any activity is built.
        Host.prepare();
    }

    private static String text(View row, int id) {
        // The cast assumes the id belongs to a TextView; any other view type throws
        // ClassCastException here.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsBoxesStrongestFirstWithTheirGroup() {
        // The weaker box (-80) is passed first and the stronger one (-40) second. Row 0 being
        // "ZG01 Strong" therefore shows that rows are sorted by signal, highest first, not by the
        // order the boxes were found.
        MainActivity main = Host.startMain(new ControlBox("ZG01 Weak", "C0:FF:EE:00:00:01", -80, null),
                new ControlBox("ZG01 Strong", "C0:FF:EE:00:00:02", -40, "0123"));

        View first = Host.row(main, 0);
        assertEquals("ZG01 Strong", text(first, R.id.tv_device_name));
        assertEquals("0123", text(first, R.id.tv_device_group));
        // The group field is shown only for a box that advertises a group. For the null-group box
        // in row 1 it is GONE rather than merely empty.
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_device_group).getVisibility());
        assertEquals(View.GONE, Host.row(main, 1).findViewById(R.id.tv_device_group).getVisibility());
    }

    @Test
    public void pullToRefreshListsOnlyTheBoxesThatAdvertiseAgainStrongestFirst() {
        MainActivity main = Host.startMain(new ControlBox("ZG01 A", "C0:FF:EE:00:00:01", -40, null),
                new ControlBox("ZG01 B", "C0:FF:EE:00:00:02", -60, null),
                new ControlBox("ZG01 Off", "C0:FF:EE:00:00:03", -50, null));
        // All three boxes are found by the first scan, so the refresh has something stale to drop.
        Host.idleFor(10_000);   // the first scan ends

        SwipeRefreshLayout refresh = main.findViewById(R.id.srl_refresh);
        // Calls the SwipeRefreshLayout's private mListener directly, which has the same effect as
        // a pull gesture without simulating a drag.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // Only A and B advertise again, so "ZG01 Off" must leave the list. The new readings also
        // reverse the order: B at -45 now beats A at -70.
        new ControlBox("ZG01 A", "C0:FF:EE:00:00:01", -70, null).advertise();
        new ControlBox("ZG01 B", "C0:FF:EE:00:00:02", -45, null).advertise();
        Host.idle();

        // Two rows, not three, so the refresh replaces the earlier results instead of merging with
        // them.
        assertEquals(2, main.mBaseReclerViewAdapter.getItemCount());
        assertEquals("ZG01 B", text(Host.row(main, 0), R.id.tv_device_name));
        assertEquals("ZG01 A", text(Host.row(main, 1), R.id.tv_device_name));
    }

    @Test
    public void scanStopsAfterTenSecondsAndHidesTheProgress() {
        MainActivity main = Host.startMain();
        // The progress bar is visible as soon as the screen is set up, because the scan starts at
        // launch.
        assertEquals(View.VISIBLE, main.findViewById(R.id.pb_loading).getVisibility());

        // At 10,000 ms the scan stops by itself: the progress bar is GONE and isScanning is false
        // without any user action.
        Host.idleFor(10_000);
        assertEquals(View.GONE, main.findViewById(R.id.pb_loading).getVisibility());
        assertTrue(!main.isScanning());
    }

    @Test
    public void tapConnectsOpensTheRemotePageAndFramesCarryTheirChecksum() {
        ControlBox box = new ControlBox("ZG01 Bed", "C0:FF:EE:00:00:01", -50, null);
        MainActivity main = Host.startMain(box);

        // Host.connect taps row 0 and returns the remote page. A null result would mean the page
        // never opened.
        RemoteActivity remote = Host.connect(main, 0);
        assertNotNull(remote);
        assertTrue(box.isConnected());
        Utils utils = Utils.getUtils(main);
        assertTrue(utils.isConnected);
        // The interface number read on connect equals the first four characters of the advertised
        // name "ZG01 Bed".
        assertEquals("ZG01", utils.mOriginalInterfaceNo);

        // The box must receive these four bytes plus one checksum byte, the low byte of their sum:
        // 0x6E+0x05+0x1E+0x00 = 0x91, giving "6E051E0091".
        utils.sendBytesData(new Byte[]{0x6E, 0x05, 0x1E, 0x00});
        assertEquals("6E051E0091", box.lastFrame());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnAndDecliningShowsTheMessage() {
        // Bluetooth is reported off before the activity exists, so setup itself must raise the
        // enable request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        // Robolectric routes the result back by matching this intent, so the request code asserted
        // here is the one the screen receives with the answer.
        assertEquals(1, prompt.requestCode);

        // Declining the prompt leaves Bluetooth off. The screen must respond with the
        // m_request_bluetooth_on toast.
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.m_request_bluetooth_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanWaitsForTheLocationPermission() {
        // With fine location denied, setup must not start scanning and must instead request the
        // permission with code 1.
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(!main.isScanning());
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aNameSavedForTheBoxReplacesTheAdvertisedOne() {
        ControlBox box = new ControlBox("ZG01 Bed", "C0:FF:EE:00:00:01", -50, null);
        // Connects first and then saves NAME under DEVICE without passing an address. A freshly
        // started list must then show that name for the same box.
        Host.connect(Host.startMain(box), 0);
        Utils.saveStringToLocate("DEVICE", Collections.singletonMap("NAME", "Guest room"));

        MainActivity main = Host.startMain(box);
        assertEquals("Guest room", text(Host.row(main, 0), R.id.tv_device_name));
        // The row shows the saved name, but getAvName(0) still returns the name the box
        // advertises.
        assertEquals("ZG01 Bed", main.mBaseReclerViewAdapter.getAvName(0));
    }

    @Test
    public void boxReportsReachTheScreenInFront() {
        // features(1, 3) leaves out the middle feature. The report read back sets the alarm clock
        // and aroma flags but not the LED lamp flag.
        ControlBox box = new ControlBox("ZG01 Bed", "C0:FF:EE:00:00:01", -50, null).features(1, 3);
        RemoteActivity remote = Host.connect(Host.startMain(box), 0);

        Utils.getUtils(remote).readDataFromControlBox();
        Host.idle();
        assertTrue(remote.isAlarmClock);
        assertTrue(!remote.isLedLamp);
        assertTrue(remote.isAroma);
        // The read sends exactly one frame. Its checksum is the low byte of 0x6E+0x0F+0x00+0x00 =
        // 0x7D.
        assertEquals(Collections.singletonList("6E0F00007D"), box.frames());
    }

    @Test
    public void firstBackPressOnlyWarns() {
        MainActivity main = Host.startMain();
        // A single back key-up must only show the press-again toast; the activity keeps running.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.m_press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
    }
}
