package com.lordetor.rmcontrol.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.lordetor.rmcontrol.MainActivity;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.tools.Utils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/**
 * Host set-up for the start run and the tests: what a phone gives the app (Bluetooth on,
 * permissions granted, media that plays) and the steps a user takes to reach the remote page.
 */
public final class Host {
    private Host() {
    }

    public static void prepare() {
        // Robolectric keeps static fields between runs: every run starts with a new shared Utils
        ReflectionHelpers.setStaticField(Utils.class, "utils", null);
        Utils.bleGatt = null;
        // FileProvider keeps its roots in a static cache, and every run has a new external storage folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** the main screen with these boxes advertising */
    public static MainActivity startMain(ControlBox... boxes) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (ControlBox box : boxes) {
            box.advertise();
        }
        idle();
        return main;
    }

    /** the list row as the screen shows it */
    public static View row(MainActivity main, int row) {
        RecyclerView list = main.findViewById(R.id.rv_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** taps the row, lets the connection come up and opens the RemoteActivity the app asks for */
    public static RemoteActivity connect(MainActivity main, int row) {
        row(main, row).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RemoteActivity.class, next).setup().get();
    }
}
