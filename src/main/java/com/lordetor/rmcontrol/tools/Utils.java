/*
 * Holds the single shared instance that keeps the Bluetooth LE session with the control box,
 * together with app-wide storage and conversion helpers. Scanning fills mBaseReclerViewAdapter for
 * up to SCAN_PERIOD. connect opens GATT on bleDevice, and mGattCallback then discovers
 * SERVICE_UUID, keeps the write characteristic and enables notifications on NOTIFY_UUID. Each
 * notification becomes an uppercase hex string that onReceive passes to the lifting listener and
 * to the foreground BaseActivity. In the other direction, sendBytesData appends a checksum and
 * writes frames, including the repeating key presses from combineData. getUtils must run once
 * before any static member is used, because the static helpers read mContext and utils.
 */
package com.lordetor.rmcontrol.tools;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.base.BaseReclerViewAdapter;
import com.lordetor.rmcontrol.dialog.LoadingDialog;
import com.lordetor.rmcontrol.fragment.RemoteFragment;
import com.lordetor.rmcontrol.view.RichButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙连接、数据收发和本地存储的公共工具，全程序共用一个实例
 */
public class Utils {
    private static final String TAG = "colin";
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Scan length in ms: mStopScanRunnable ends a scan after 10 s unless stopScan runs first.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Interval in ms between repeated frames while a continuous key is held, so about five frames
     * go out per second.
     */
    private static final long REPEAT_PERIOD = 200;

    private static Utils utils;
    /**
     * Application context saved by the first getUtils call; the static storage and info helpers
     * all read it.
     */
    private static Context mContext;
    /**
     * Static so the current link is shared; the GATT callbacks compare it with their gatt argument
     * so that a link already replaced by connect does not clear the current one.
     */
    public static BluetoothGatt bleGatt;
    public BluetoothGattCharacteristic bleGattCharacteristicWrite;
    public boolean isConnected;
    public int blePosition;
    public ListViewAdapter.BleDevice bleDevice;
    public String bleAvName;
    public String mOriginalInterfaceNo = "";
    public String localInterfaceNo = "";
    public BaseReclerViewAdapter mBaseReclerViewAdapter;
    public List<String> alarmCommandList = new ArrayList<>();
    public LoadingDialog loadingDialog;

    /**
     * Main-looper handler: scan results, GATT outcomes and repeat sends are posted here, so
     * adapters, dialogs and the repeat loop run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BaseActivity mActivity;     // 前台界面，接收控制盒数据
    private boolean mScanning;
    private boolean mOpenRemote;        // 连接成功后是否通知打开遥控界面
    /**
     * 1 while a continuous key repeats and -1 otherwise; the repeat Runnable stops at its next
     * tick once this value leaves 1.
     */
    private int comMode = -1;
    private LiftingLisenter mLiftingLisenter;
    /**
     * Last unit code reported by the box, where "00" means centimetres; onReceive compares against
     * it so the listener hears only changes.
     */
    private String mUnit;
    private OnEndOfScanListener mOnEndOfScanListener;
    private OnGetBleGattServiceListener mOnGetBleGattServiceListener;

    public interface OnEndOfScanListener {
        void onEndOfScan();
    }

    public interface OnGetBleGattServiceListener {
        void onGetBleGattService();
    }

    private Utils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Lazily creates the instance; later calls ignore their context, because only the application
     * context from the first call is stored.
     */
    public static Utils getUtils(Context context) {
        if (utils == null) {
            utils = new Utils(context);
        }
        return utils;
    }

    public void setOnEndOfScanListener(OnEndOfScanListener listener) {
        mOnEndOfScanListener = listener;
    }

    public void setOnGetBleGattServiceListener(OnGetBleGattServiceListener listener) {
        mOnGetBleGattServiceListener = listener;
    }

    public void setActivity(BaseActivity activity) {
        mActivity = activity;
    }

    public void setLiftingLisenter(LiftingLisenter liftingLisenter) {
        // Because mUnit is reset whenever a new listener is set, a box report with unit 00 is not
        // passed on, while the first report with any other code is.
        mLiftingLisenter = liftingLisenter;
        mUnit = "00";   // 新页面的单位开关是厘米
    }

    public int getComMode() {
        return comMode;
    }

    public void setComMode(int comMode) {
        this.comMode = comMode;
    }

    /*------------------------------ 蓝牙扫描 ------------------------------*/

    public boolean getBluetoothStatus() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Posted when a scan starts and removed by stopScan, so a manual stop cancels the pending
     * timeout and the next scan gets a full 10 s again.
     */
    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // 没有名称的设备不显示
            if (device.getName() == null || result.getScanRecord() == null) {
                return;
            }
            byte[] scanRecord = result.getScanRecord().getBytes();
            int rssi = result.getRssi();
            // Adapter changes are posted to the main handler, with device, rssi and scanRecord
            // captured first; notifyDataSetChanged runs for every result, and whether repeats of
            // the same device are merged is left to addDevice.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBaseReclerViewAdapter != null) {
                        mBaseReclerViewAdapter.addDevice(device, rssi, scanRecord);
                        mBaseReclerViewAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    public void scanLeDevice(boolean enable) {
        // The scanner is null while Bluetooth is off; in that case a request to start falls
        // through to stopScan, which still notifies onEndOfScan.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (enable && scanner != null) {
            // A new scan lists only the boxes that advertise again, so the old list is emptied
            if (mBaseReclerViewAdapter != null) {
                mBaseReclerViewAdapter.clear();
                mBaseReclerViewAdapter.notifyDataSetChanged();
            }
            mScanning = true;
            // The timeout is posted before startScan, so the scan ends after SCAN_PERIOD even if
            // nothing else calls stopScan.
            mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
            scanner.startScan(mScanCallback);
        } else {
            stopScan();
        }
    }

    public void stopScan() {
        mHandler.removeCallbacks(mStopScanRunnable);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (mScanning && scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        mScanning = false;
        // The listener is notified on every call, even when no scan was running, for example when
        // scanLeDevice(false) is called while idle.
        if (mOnEndOfScanListener != null) {
            mOnEndOfScanListener.onEndOfScan();
        }
    }

    /*------------------------------ 连接 ------------------------------*/

    /**
     * 连接bleDevice，发现服务并打开通知；openRemote为true时连接成功后通知打开遥控界面
     */
    public void connect(Activity activity, boolean openRemote) {
        mOpenRemote = openRemote;
        // The previous link is closed before a new one is opened. bleDevice must already be set by
        // the caller, because it is dereferenced here.
        if (bleGatt != null) {
            bleGatt.close();
        }
        // autoConnect false asks for a direct connection attempt, and the outcome arrives in
        // mGattCallback.
        bleGatt = bleDevice.getDevice().connectGatt(activity, false, mGattCallback);
    }

    public void reconnection(Activity activity) {
        connect(activity, false);
    }

    public void disconnect() {
        // The field is cleared before closing, so a later STATE_DISCONNECTED for this gatt finds
        // bleGatt != gatt and does not close it a second time.
        BluetoothGatt gatt = bleGatt;
        bleGatt = null;
        isConnected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts on every connect, but isConnected stays false until
            // onServicesDiscovered finds SERVICE_UUID.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                isConnected = false;
                // Only the current link is cleared and closed, which leaves a newer bleGatt in
                // place when a replaced gatt reports its disconnect.
                if (bleGatt == gatt) {
                    bleGatt = null;
                    gatt.close();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // On a failed discovery or a missing service the method returns without setting
            // isConnected and without dismissing the loading dialog.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                return;
            }
            bleGattCharacteristicWrite = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            // setCharacteristicNotification only enables local delivery; writing
            // ENABLE_NOTIFICATION_VALUE to the CCCD descriptor is what asks the box to notify.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CCCD_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // isConnected becomes true without waiting for the asynchronous descriptor write to
            // finish.
            isConnected = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    // reconnection passes false for mOpenRemote, so a reconnect only hides the
                    // dialog and does not open the remote screen.
                    if (mOpenRemote && mOnGetBleGattServiceListener != null) {
                        mOnGetBleGattServiceListener.onGetBleGattService();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The bytes become uppercase hex, e.g. {0x6E, 0x97, 0x01, 0x2C} gives "6E97012C",
            // which onReceive then parses by character offsets.
            onReceive(bytesToHexString(characteristic.getValue()));
        }
    };

    /**
     * 控制盒上报的数据：升降桌的数据交给升降监听，所有数据交给前台界面
     */
    private void onReceive(String hex) {
        // At least 8 hex characters (4 bytes) are needed because every branch reads up to offset
        // 8; shorter reports still reach mActivity below.
        if (mLiftingLisenter != null && hex.length() >= 8) {
            String head = hex.substring(0, 4);
            // For head 6E95, the third and fourth bytes are passed to setRange as two separate
            // ints.
            if (head.equals("6E95")) {
                mLiftingLisenter.setRange(hexToInt(hex.substring(4, 6)), hexToInt(hex.substring(6, 8)));
            } else if (head.equals("6E96")) {
                // The fourth byte is the unit code: "00" maps to the centimetre string and any
                // other code to the inch string.
                String unit = hex.substring(6, 8);
                // 单位改变时才切换
                if (!unit.equals(mUnit)) {
                    mUnit = unit;
                    mLiftingLisenter.setUnit(mContext.getString(unit.equals("00") ? R.string.f_cm : R.string.f_inch));
                }
            } else if (head.equals("6E97")) {
                // The third and fourth bytes are read as one big-endian number, e.g. 6E97012C
                // gives height 300.
                mLiftingLisenter.setHeight(String.valueOf(hexToInt(hex.substring(4, 8))));
            }
        }
        // Every report reaches the foreground screen, including lifting reports already handled
        // above.
        if (mActivity != null) {
            mActivity.onUpdate(hex);
        }
    }

    /*------------------------------ 发送 ------------------------------*/

    /**
     * 4个字节加一个校验字节（四个字节和的低8位）写给控制盒
     */
    public void sendBytesData(Byte[] data) {
        // The extra last byte accumulates the sum and wraps on byte overflow, e.g. 6E 05 00 00
        // gives 73, and 6E 0C FF 00 sums to 0x179, which is stored as 79.
        byte[] bytes = new byte[data.length + 1];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = data[i];
            bytes[data.length] += data[i];
        }
        // bleGatt is read once into a local so the check and the write use the same link; without
        // a link or a write characteristic the frame is dropped.
        BluetoothGatt gatt = bleGatt;
        if (gatt != null && bleGattCharacteristicWrite != null) {
            bleGattCharacteristicWrite.setValue(bytes);
            gatt.writeCharacteristic(bleGattCharacteristicWrite);
        }
    }

    /**
     * 读取控制盒的功能（闹钟、LED灯、香薰）
     */
    public void readDataFromControlBox() {
        // Sends the frame 6E 0F 00 00 with checksum 7D; the box's answers arrive through
        // onReceive.
        sendBytesData(new Byte[]{0x6E, 0x0F, 0, 0});
    }

    /**
     * 组合遥控按键命令：持续按键按下时每200ms重复发送，抬起或取消时发送松开(00)；其他按键按下发送一次
     */
    public void combineData(Activity activity, MotionEvent event, RichButton button, int pressStatus, String tagFlag, boolean tagBool) {
        // The pressShort code is used unless tagBool is false and the button has an extra code;
        // when the resulting command is null, nothing is sent.
        String command = button.getPressShort();
        if (!tagBool && button.getExtra() != null) {
            command = button.getExtra();
        }
        if (command == null) {
            return;
        }
        // Both strings are hex, e.g. "0A" gives 10; text that is not hex makes hexToInt throw
        // NumberFormatException.
        final byte flag = (byte) hexToInt(tagFlag);
        final byte code = (byte) hexToInt(command);
        // press_continue is a string resource that holds the press-status number of the keys that
        // repeat.
        boolean isContinue = pressStatus == Integer.parseInt(activity.getString(R.string.press_continue));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isContinue) {
                comMode = 1;
                // The Runnable reposts itself every REPEAT_PERIOD while comMode is 1, so the first
                // frame goes out at once and then about one every 200 ms. Setting comMode to -1
                // from anywhere stops it at the next tick.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (comMode == 1) {
                            sendBytesData(new Byte[]{0x6E, 0x01, flag, code});
                            mHandler.postDelayed(this, REPEAT_PERIOD);
                        }
                    }
                });
            } else {
                sendBytesData(new Byte[]{0x6E, 0x01, flag, code});
            }
        } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isContinue) {
            comMode = -1;
            sendBytesData(new Byte[]{0x6E, 0x01, flag, 0x00});
        }
    }

    /**
     * 按接口号显示遥控页面：rm_接口号(小写)，没有则rm_default
     */
    public void setFragment(Activity activity, String interfaceNo) {
        localInterfaceNo = interfaceNo;
        // getIdentifier returns 0 for a missing name, so interface "A1" looks for rm_a1 and falls
        // back to rm_default when no such layout exists.
        int layoutId = activity.getResources().getIdentifier("rm_" + interfaceNo.toLowerCase(), "layout", activity.getPackageName());
        if (layoutId == 0) {
            layoutId = R.layout.rm_default;
        }
        // The activity must be a FragmentActivity with an fl_container view. commitNow attaches
        // the fragment synchronously, so it is in place before initData runs.
        RemoteFragment fragment = new RemoteFragment(activity, layoutId);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_container, fragment).commitNow();
        fragment.initData();
    }

    /**
     * Blocks the calling thread; if interrupted, it prints the stack trace and returns early.
     */
    public void threadSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*------------------------------ 界面 ------------------------------*/

    public void showLoading(Activity activity, String message) {
        // Dismissing first means only the newest dialog is referenced, so a later hideLoading from
        // a GATT callback closes that one.
        hideLoading();
        loadingDialog = new LoadingDialog(activity, message);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void backWithoutDisconnect(Activity activity) {
        activity.finish();
    }

    public static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /*------------------------------ 本地存储 ------------------------------*/

    private static SharedPreferences getPreferences(String address, String section) {
        // A null address means the connected device, read through the singleton's bleDevice, which
        // must then be set.
        if (address == null) {
            address = utils.bleDevice.getDevice().getAddress();
        }
        // Each device and section gets its own preferences file named address plus section, e.g.
        // "C0:FF:EE:00:00:05" followed by the section.
        return mContext.getSharedPreferences(address + section, Context.MODE_PRIVATE);
    }

    /**
     * 保存当前连接设备的数据
     */
    public static void saveStringToLocate(String section, Map<String, String> map) {
        SharedPreferences.Editor editor = getPreferences(null, section).edit();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously, so a read that follows sees the new values.
        editor.commit();
    }

    /**
     * 读取设备的数据，address为null时是当前连接的设备，没有时返回""
     */
    public static String readStringFromLocate(String section, String address, String key) {
        return getPreferences(address, section).getString(key, "");
    }

    /**
     * 删除当前连接设备这一部分的数据，keep中的键保留
     */
    public static void removeStringFromLocate(String section, List<String> keep) {
        SharedPreferences sp = getPreferences(null, section);
        SharedPreferences.Editor editor = sp.edit();
        // Keys come from getAll while removals go through the editor and take effect at commit; a
        // null keep removes every key.
        for (String key : sp.getAll().keySet()) {
            if (keep == null || !keep.contains(key)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    private static File iconFile(String address) {
        // Colons are stripped, so C0:FF:EE:00:00:05 becomes C0FFEE000005_icon.png in the app's
        // files directory.
        return new File(mContext.getFilesDir(), address.replace(":", "") + "_icon.png");
    }

    public static void saveIcon(Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(iconFile(utils.bleDevice.getDevice().getAddress()))) {
            // PNG is lossless, so the quality value has no effect; a write failure only prints the
            // stack trace.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap readIcon(String address) {
        File file = iconFile(address);
        // Returns null when no icon was saved for this address; decodeFile can also return null
        // for a file it cannot decode.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static String readPhoneNumber() {
        // The number is stored once for the whole app rather than per device, and "" means none
        // has been saved.
        return mContext.getSharedPreferences("PHONE", Context.MODE_PRIVATE).getString("NUMBER", "");
    }

    public static void savePhoneNumber(String number) {
        mContext.getSharedPreferences("PHONE", Context.MODE_PRIVATE).edit().putString("NUMBER", number).commit();
    }

    /*------------------------------ 其他 ------------------------------*/

    public static String getPackageName() {
        return mContext.getPackageName();
    }

    public static String getVersionName() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for an unknown version when the package lookup fails.
            return "";
        }
    }

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * int转4个字节，高位在前
     */
    public static byte[] intToBytes(int value) {
        // Shifts followed by byte casts keep one byte each, high byte first, e.g. 270 gives 00 00
        // 01 0E.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] hexStringToBytes(String hex) {
        // Reads two characters per byte, so an odd trailing character is ignored, e.g. "6E0" gives
        // the single byte 6E; values above 7F become negative in the byte cast.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF makes negative bytes print as two digits, so -1 becomes FF; %02X
            // always gives uppercase, which matches the heads onReceive compares.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转ASCII字符串，如"484A"转"HJ"
     */
    public static String hexToStrAscii(String hex) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hexStringToBytes(hex)) {
            sb.append((char) (b & 0xFF));
        }
        return sb.toString();
    }

    public static int hexToInt(String hex) {
        // Accepts upper or lower case; empty or non-hex input throws NumberFormatException.
        return Integer.parseInt(hex, 16);
    }
}
