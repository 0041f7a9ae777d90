/*
 * Lets the user rename the selected device and choose a new icon for it, and opens the alarm
 * clock, LED lamp, aroma, troubleshooting and device information screens. initView hides the
 * optional rows and picks the visible ones from the app's package name and the first four letters
 * of utils.mOriginalInterfaceNo or utils.bleAvName. initData then fills the name and icon from the
 * shared adapter entry at utils.blePosition. A new icon is taken by camera or gallery, cropped to
 * a 480 by 480 square and only displayed. Save writes the name and the displayed bitmap to storage
 * and to the adapter. A permission check can hold back the picker or the save until
 * onPermissionsGranted runs.
 */
package com.lordetor.rmcontrol.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.dialog.CameraPhotoDialog;
import com.lordetor.rmcontrol.tools.PhotoUtils;
import com.lordetor.rmcontrol.tools.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class SettingActivity extends BaseActivity {

    private static final String TAG = "colin";

    private Button btn_back;
    private EditText et_device_name;
    private LinearLayout ll_alarm_clock;       // 闹钟
    private LinearLayout ll_led_lamp;           // LED灯
    private LinearLayout ll_aroma;               // 精油
    private Button btn_save;
    private Button btn_restore_default;
    private ImageView iv_device_icon;
    private ImageView iv_alarm_clock;
    private ImageView iv_led_lamp;
    private ImageView iv_aroma;
    /**
     * Request codes passed to PhotoUtils and matched in onActivityResult. Gallery and camera
     * results both lead to a crop started with CODE_RESULT_REQUEST, and that crop's result carries
     * the final image.
     */
    private final static int CODE_GALLERY_REQUEST = 160;
    private final static int CODE_CAMERA_REQUEST = 161;
    private final static int CODE_RESULT_REQUEST = 162;
    /**
     * fileUri receives the camera shot and fileCropUri the cropped image; both are set once in
     * initData.
     */
    private File fileUri;
    private File fileCropUri;
    /**
     * imageUri is the camera output target, which is a content Uri on Android 7.0 and later.
     * cropImageUri is the crop output; it is set just before each crop and read back when
     * CODE_RESULT_REQUEST returns.
     */
    private Uri imageUri;
    private Uri cropImageUri;
    /**
     * Tells onPermissionsGranted which click last asked for permission 2: true after Save, false
     * after an icon tap.
     */
    private boolean isSaving;   // 存储权限是为保存申请的

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        initData();
    }

    /**
     * 初始化视图
     */
    public void initView() {
        ll_alarm_clock = findViewById(R.id.ll_alarm_clock);
        // The three feature rows start hidden. onUpdate reveals them later, one per call, once the
        // isAlarmClock, isLedLamp or isAroma flags are set.
        ll_alarm_clock.setVisibility(View.GONE);
        ll_led_lamp = findViewById(R.id.ll_led_lamp);
        ll_led_lamp.setVisibility(View.GONE);
        ll_aroma = findViewById(R.id.ll_aroma);
        ll_aroma.setVisibility(View.GONE);

        findViewById(R.id.ll_setting).setOnClickListener(this);

        et_device_name = findViewById(R.id.et_device_name);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_restore_default).setOnClickListener(this);
        iv_device_icon = findViewById(R.id.iv_device_icon);
        iv_device_icon.setOnClickListener(this);
        iv_alarm_clock = findViewById(R.id.iv_alarm_clock);
        iv_alarm_clock.setOnClickListener(this);
        iv_led_lamp = findViewById(R.id.iv_led_lamp);
        iv_led_lamp.setOnClickListener(this);
        iv_aroma = findViewById(R.id.iv_aroma);
        iv_aroma.setOnClickListener(this);
        findViewById(R.id.iv_device_icon).setOnClickListener(this);
        findViewById(R.id.iv_alarm_clock).setOnClickListener(this);
        findViewById(R.id.iv_led_lamp).setOnClickListener(this);
        findViewById(R.id.iv_aroma).setOnClickListener(this);
        findViewById(R.id.iv_troubleshooting).setOnClickListener(this);
        findViewById(R.id.ll_device_icon).setOnClickListener(this);
        findViewById(R.id.ll_alarm_clock).setOnClickListener(this);
        findViewById(R.id.ll_led_lamp).setOnClickListener(this);
        findViewById(R.id.ll_aroma).setOnClickListener(this);
        findViewById(R.id.ll_about).setOnClickListener(this);
        findViewById(R.id.ll_troubleshooting).setOnClickListener(this);

        utils.readDataFromControlBox();//读取控制盒数据

        // Each extra element is tied to an exact package name, and any other package hides it. The
        // logo image, the about row and the troubleshooting row each follow their own check.
        if( Utils.getPackageName().equals("com.lordetor.aeroflex")) {
            findViewById(R.id.iv_icon).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.iv_icon).setVisibility(View.GONE);
        }

        if (Utils.getPackageName().equals("com.hettich2")) {
            findViewById(R.id.ll_about).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_about).setVisibility(View.GONE);
        }
        if ( Utils.getPackageName().equals("com.lordetor.maxprime")) {
            String bleAvName = null;
            // mOriginalInterfaceNo takes precedence, and bleAvName is read only when it is null.
            // The value is trimmed and its first four characters are upper-cased, so " o1rm-12"
            // becomes "O1RM" and shows the troubleshooting row.
            if (utils.mOriginalInterfaceNo != null) {
                bleAvName = utils.mOriginalInterfaceNo.trim().substring(0, 4).toUpperCase();
            } else {
                bleAvName = utils.bleAvName.trim().substring(0, 4).toUpperCase();
            }
            if (bleAvName.equals("O1RM")) {
                findViewById(R.id.ll_troubleshooting).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_troubleshooting).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.ll_troubleshooting).setVisibility(View.GONE);
        }
    }

    /**
     * 初始化数据
     */
    public void initData() {
        // Both files sit directly under the external storage root, so every camera shot and every
        // crop reuses the same two paths.
        fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/photo.jpg");
        fileCropUri = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_photo.jpg");
        //将 File 对象转换为 Uri 并返回
        imageUri = Uri.fromFile(fileUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//android7.0以上
            //通过FileProvider创建一个content类型的Uri进行封装
            imageUri = FileProvider.getUriForFile(this, Utils.getPackageName() + ".fileprovider", fileUri);
        }
        // With no adapter the name and icon fields keep their layout defaults.
        if (mBaseReclerViewAdapter != null) {
            et_device_name.setText(mBaseReclerViewAdapter.getDisplayName(utils.blePosition));
            iv_device_icon.setImageBitmap(mBaseReclerViewAdapter.getDevieIcon(utils.blePosition));
        }
        //始终隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // An icon tap needs permissions 3 and 2, while Save needs only 2. When a check fails, the
        // action resumes from onPermissionsGranted once the permission is granted, and isSaving
        // records which action asked.
        switch (view.getId()) {
            case R.id.btn_back: // 返回
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    utils.backWithoutDisconnect(SettingActivity.this);
                }
                break;
            case R.id.iv_device_icon:       // 图标
            case R.id.ll_device_icon:
                isSaving = false;
                // If permission 3 is missing, permission 2 is not checked here; the code-3 grant
                // handler checks 2 next.
                if (checkPermission(3) && checkPermission(2)) {
                    takeIcon();
                }
                break;
            case R.id.btn_save:             // 保存
                isSaving = true;
                if (checkPermission(2)) {
                    saveData();
                }
                break;
            case R.id.btn_restore_default:     // 恢复默认
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    et_device_name.setText(mBaseReclerViewAdapter.restoreDisplayName(utils.blePosition));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    iv_device_icon.setImageBitmap(mBaseReclerViewAdapter.restoreIcon(utils.blePosition));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    utils.showDialog(this, getString(R.string.m_restore_success));
                }
                break;
            case R.id.iv_alarm_clock:       // 闹钟
            case R.id.ll_alarm_clock:       // 闹钟
                startActivity(new Intent(this, AlarmClockActivity.class));
                break;
            case R.id.iv_led_lamp:          // LED灯
            case R.id.ll_led_lamp:          // LED灯
                startActivity(new Intent(this, LedLampActivity.class));
                break;
            case R.id.iv_aroma:             // 精油
            case R.id.ll_aroma:             // 精油
                startActivity(new Intent(this, AromaActivity.class));
                break;
            case R.id.iv_troubleshooting:   // 故障排除
            case R.id.ll_troubleshooting:
                startActivity(new Intent(this, TroubleshootingActivity.class));
                break;
            case R.id.ll_about: // 设备信息
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
    }

    /**
     * 保存数据
     */
    private void saveData() {
        // The name is trimmed, so a name made only of spaces counts as empty and stops the save
        // before anything is written.
        String name = et_device_name.getText().toString().trim();
        if (name.equals("")) {
            showMessage(getString(R.string.m_error_device_name_empty));
            return;
        }
        // The cast expects a BitmapDrawable, which holds whenever the icon was set through
        // setImageBitmap. The icon is written first, and a null bitmap aborts the save before the
        // name is stored.
        Bitmap bitmap = ((BitmapDrawable) iv_device_icon.getDrawable()).getBitmap();
        if (bitmap != null) {
            Utils.saveIcon(bitmap);
        } else {
            showMessage(getString(R.string.m_error_device_icon));
            return;
        }
        // The name is stored under key NAME in the DEVICE group. The adapter entry at
        // utils.blePosition then gets the same name and bitmap. The cast expects the shared
        // adapter to be a ListViewAdapter.
        HashMap<String, String> map = new HashMap<>();
        map.put("NAME", name);
        Utils.saveStringToLocate("DEVICE", map);
        ((ListViewAdapter)mBaseReclerViewAdapter).setDisplayName(utils.blePosition, name);
        ((ListViewAdapter)mBaseReclerViewAdapter).setDeviceIcon(utils.blePosition, bitmap);
        Utils.showDialog(this, getString(R.string.m_save_success));
    }

    /**
     * 拍照
     */
    private void takeIcon() {
        // The dialog reports the choice as "camera" or "album". The camera path checks for
        // external storage first because the shot is written to fileUri; the album path checks
        // storage later, in onActivityResult.
        new CameraPhotoDialog(this) {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            protected void confirm(String type) {
                if (type.equals("camera")) {
                    if (Utils.hasSdcard()) {
                        PhotoUtils.takePicture(SettingActivity.this, imageUri, CODE_CAMERA_REQUEST);
                    } else {
                        Utils.showDialog(SettingActivity.this, SettingActivity.this.getString(R.string.m_no_sd_card));
                    }
                } else if (type.equals("album")) {
                    PhotoUtils.openPic(SettingActivity.this, CODE_GALLERY_REQUEST);
                }
            }
        }.show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // Permission 3 alone is not enough; 2 must also be held before the picker opens.
        // Permission 2 asked for by Save saves; asked for by the icon, it opens the picker once 3
        // is held too.
        if (requestCode == 3) {
            if (checkPermission(2)) {
                takeIcon();
            }
        } else if (requestCode == 2) {
            // isSaving holds the value from the last click, so an icon tap followed by Save before
            // the grant makes the grant save rather than open the picker.
            if (isSaving) {
                saveData();
            } else if (checkPermission(3)) {
                takeIcon();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and the current icon stays.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CODE_GALLERY_REQUEST:
                    // The picked item's Uri is turned into a file path and parsed again. On
                    // Android 7.0 and later it is wrapped as a content Uri for that path. The crop
                    // then asks for a 1:1 aspect and a 480 by 480 output written to cropImageUri.
                    if (Utils.hasSdcard()) {
                        cropImageUri = Uri.fromFile(fileCropUri);
                        Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            //FileProvider 的作用是实现应用间共享文件，提高应用数据的安全性，
                            // 可以将共享文件的真实路径隐藏起来
                            newUri = FileProvider.getUriForFile(this, Utils.getPackageName() + ".fileprovider", new File(newUri.getPath()));
                        }

                        //剪切图片
                        PhotoUtils.cropImageUri(this, newUri, cropImageUri, 1, 1, 480, 480, CODE_RESULT_REQUEST);
                    } else {
                        utils.showDialog(this, getString(R.string.m_no_sd_card));
                    }
                    break;
                case CODE_CAMERA_REQUEST:
                    cropImageUri = Uri.fromFile(fileCropUri);
                    // The camera shot is cropped straight from imageUri with the same 1:1, 480 by
                    // 480 settings as the gallery path.
                    PhotoUtils.cropImageUri(this, imageUri, cropImageUri, 1, 1, 480, 480, CODE_RESULT_REQUEST);
                    break;
                case CODE_RESULT_REQUEST:
                    // Reads back the file that cropImageUri points to; a null bitmap leaves the
                    // old icon in place. The new icon is only displayed until Save writes it
                    // through saveData.
                    Bitmap bitmap = PhotoUtils.getBitmapFromUri(cropImageUri, this);
                    if (bitmap != null) {
                        showImages(bitmap);
                    }
                    break;
            }
        }
    }

    /**
     * 展示图片
     */
    private void showImages(Bitmap bitmap) {
        iv_device_icon.setImageBitmap(bitmap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onUpdate(String message) {
        super.onUpdate(message);
        // The view changes run on the UI thread. Each call reveals at most one row, checked in the
        // order alarm, LED, aroma, so with all three flags set it takes three updates to show
        // every row.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ll_alarm_clock.getVisibility() == View.GONE && isAlarmClock) {
                    ll_alarm_clock.setVisibility(View.VISIBLE);
                } else if (ll_led_lamp.getVisibility() == View.GONE && isLedLamp) {
                    ll_led_lamp.setVisibility(View.VISIBLE);
                } else if (ll_aroma.getVisibility() == View.GONE && isAroma) {
                    ll_aroma.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
