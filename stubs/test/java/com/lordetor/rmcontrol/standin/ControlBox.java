/*
 * Plays the bed's control box under Robolectric's Bluetooth shadows: the connection interceptor
 * builds the GATT service, Relay forwards the app's callbacks and hands each written value to
 * receive, which records 5-byte frames, updates the public state fields and posts reply frames on
 * the main looper.
 */
package com.lordetor.rmcontrol.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the bed's control box (a device, not rebuilt): it plays the box under Robolectric's
 * Bluetooth shadows. It advertises, accepts the GATT connection and service discovery, records every
 * frame written to it and answers from its own state with the frames the app and the box exchange.
 */
public class ControlBox {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    public final int rssi;
    private final String group;
    private final BluetoothDevice device;
    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    private int[] features = {1, 2, 3};
    private boolean refuseSaves;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    // the box's state
    public int alarmMinutes;
    public String alarmCommand;
    public int ledSeconds;
    public String ledRgb;
    public int[] aroma = {1, 1, 2};
    public int rangeStart = 60;
    public int rangeEnd = 125;
    public int unit;
    public int height = 80;
    public int fanHead;
    public int fanFoot;
    private int alarmLow;
    private String ledRed = "00";
    private final int[] aromaPending = new int[3];

    /** group: null, or the four digits that the scan record carries after "HJ" */
    public ControlBox(String name, String address, int rssi, String group) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.group = group;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public ControlBox features(int... features) {
        this.features = features;
        return this;
    }

    /** a faulty box: answers every aroma save with the failure frame and keeps nothing */
    public ControlBox refuseSaves(boolean refuse) {
        refuseSaves = refuse;
        return this;
    }

    /** 62 bytes: flags, then manufacturer data whose bytes 23..28 hold "HJ" + group */
    private byte[] scanRecord() {
        byte[] record = new byte[62];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 26;
        record[4] = (byte) 0xFF;
        if (group != null) {
            byte[] tag = ("HJ" + group).getBytes();
            System.arraycopy(tag, 0, record, 23, tag.length);
        }
        return record;
    }

    /** delivers this box's advertisement to every scan the app is running */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(Utils.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Utils.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(Utils.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).setGattCallback(new Relay(shadowOf(gatt).getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    }

    public List<String> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    public String lastFrame() {
        List<String> all = frames();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public void clearFrames() {
        frames.clear();
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** sends a notification frame (hex) to the app */
    public void push(String hex) {
        byte[] value = Utils.hexStringToBytes(hex);
        notify.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, value);
    }

    /** as a real box does, answers a moment after the write, on the main looper */
    private void answer(int cmd, int b2, int b3) {
        // The last byte is the low byte of the sum of the first four; for example cmd 0x07, b2
        // 0x01, b3 0x02 gives 0x6E+0x07+0x01+0x02 = 0x78 and the frame "6E07010278".
        int sum = 0x6E + cmd + b2 + b3;
        String frame = String.format("6E%02X%02X%02X%02X", cmd, b2 & 0xFF, b3 & 0xFF, sum & 0xFF);
        new Handler(Looper.getMainLooper()).post(() -> push(frame));
    }

    private void receive(byte[] value) {
        // A write is read as consecutive 5-byte frames, and up to four trailing bytes are neither
        // recorded nor handled; 12 bytes give two frames.
        for (int i = 0; i + 5 <= value.length; i += 5) {
            frames.add(Utils.bytesToHexString(Arrays.copyOfRange(value, i, i + 5)));
            int cmd = value[i + 1] & 0xFF, b2 = value[i + 2] & 0xFF, b3 = value[i + 3] & 0xFF;
            switch (cmd) {
                case 0x01:
                    key(b3);
                    break;
                case 0x05:
                    alarmLow = b2;
                    break;
                case 0x06:
                    // The 0x05 frame must come first with the low byte; 0x05 with b2 0x2C and then
                    // 0x06 with b2 0x01 give 0x012C, which is 300 minutes.
                    alarmMinutes = (b2 << 8) | alarmLow;
                    alarmCommand = b3 == 0 ? null : String.format("%02X", b3);
                    answer(0x07, 0x01, alarmMinutes == 0 && b3 == 0 ? 0x02 : 0x01);
                    break;
                case 0x0B:
                    ledSeconds = (b2 << 8) | b3;
                    break;
                case 0x0C:
                    ledRed = String.format("%02X", b3);
                    break;
                case 0x0D:
                    ledRgb = ledRed + String.format("%02X%02X", b2, b3);
                    break;
                case 0x0E:
                    if (b2 == 0) fanHead = b3; else fanFoot = b3;
                    break;
                case 0x0F:
                    for (int feature : features) {
                        answer(0x0F, 0x00, feature);
                    }
                    break;
                case 0x1B:
                case 0x1C:
                case 0x1D:
                    aromaPending[cmd - 0x1B] = (b2 << 8) | b3;
                    if (cmd == 0x1D) {
                        if (!refuseSaves) {
                            aroma = aromaPending.clone();
                        }
                        answer(0x1A, 0x00, refuseSaves ? 0x03 : 0x02);
                    }
                    break;
                case 0x94:
                    answer(0x95, rangeStart, rangeEnd);
                    answer(0x96, 0x00, unit);
                    answer(0x97, height >> 8, height);
                    break;
            }
        }
    }

    private void key(int code) {
        String hex = String.format("%02X", code);
        String up = RuntimeEnvironment.getApplication().getString(R.string.com_head_up);
        String down = RuntimeEnvironment.getApplication().getString(R.string.com_head_down);
        if (hex.equals(up) || hex.equals(down)) {
            // One key press moves the height by one within rangeStart..rangeEnd; at 125, up stays
            // at 125 but still answers.
            height = Math.max(rangeStart, Math.min(rangeEnd, height + (hex.equals(up) ? 1 : -1)));
            answer(0x97, height >> 8, height);
        }
    }

    /** passes everything on to the app's callback and sees every write */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The bytes are copied before the app's callback runs, so changes the app makes to the
            // characteristic there do not reach receive.
            byte[] value = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            receive(value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }
}
