/*
 * Robolectric tests of the per-device settings screen, opened from the remote page's settings
 * button. They cover renaming, including trimming, an empty name and the storage-permission wait,
 * restoring defaults, picking and cropping an album picture as the icon, and which feature rows
 * show for the features a box reports. open connects one box through Host, clicks btn_setting and
 * builds SettingActivity from the intent the remote page started. It keeps main so the list row
 * can be checked after a save. Saved names are read back by the box's address under DEVICE and
 * NAME, and icons through Utils.readIcon.
 */
package com.lordetor.rmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.lordetor.rmcontrol.activity.AboutActivity;
import com.lordetor.rmcontrol.activity.AlarmClockActivity;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.activity.SettingActivity;
import com.lordetor.rmcontrol.activity.TroubleshootingActivity;
import com.lordetor.rmcontrol.standin.ControlBox;
import com.lordetor.rmcontrol.standin.Host;
import com.lordetor.rmcontrol.tools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same address is given to the box and to the saved-value lookups, so saved() and readIcon
     * read the entry of the opened box.
     */
    private static final String ADDR = "C0:FF:EE:00:00:01";
    private MainActivity main;
    private SettingActivity set;

    @Before
    public void setUp() {
        Host.prepare();
    }

    private SettingActivity open(ControlBox box) {
        main = Host.startMain(box);
        RemoteActivity remote = Host.connect(main, 0);
        remote.findViewById(R.id.btn_setting).performClick();
        // Built from the intent the remote page started, so any extras it carries reach
        // SettingActivity.
        set = Robolectric.buildActivity(SettingActivity.class, shadowOf(remote).getNextStartedActivity()).setup().get();
        Host.idle();
        return set;
    }

    private SettingActivity open() {
        return open(new ControlBox("ZG01 Bed", ADDR, -50, null));
    }

    private void type(String name) {
        ((EditText) set.findViewById(R.id.et_device_name)).setText(name);
    }

    private void click(int id) {
        set.findViewById(id).performClick();
        Host.idle();
    }

    private Bitmap icon() {
        // The cast assumes the icon view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) set.findViewById(R.id.iv_device_icon)).getDrawable()).getBitmap();
    }

    private String saved() {
        // Returns "" when nothing was stored, as the emptyNameIsRefused and storage-permission
        // tests check.
        return Utils.readStringFromLocate("DEVICE", ADDR, "NAME");
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // android.R.id.message is the platform's message view in an AlertDialog.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void png(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        // Writes a black w x h PNG with the JVM's ImageIO and creates missing parent folders
        // first.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
    }

    @Test
    public void renameIsSavedAndShownInMainList() {
        open();
        assertEquals("ZG01 Bed", ((EditText) set.findViewById(R.id.et_device_name)).getText().toString());
        // Leading and trailing spaces are trimmed: "  Guest bed " is saved as "Guest bed". The
        // list row on main then shows the new name without restarting.
        type("  Guest bed ");
        click(R.id.btn_save);
        assertEquals("Guest bed", saved());
        assertEquals(set.getString(R.string.m_save_success), dialogText());
        TextView row = Host.row(main, 0).findViewById(R.id.tv_device_name);
        assertEquals("Guest bed", row.getText().toString());
    }

    @Test
    public void emptyNameIsRefused() {
        open();
        // A name of only spaces is refused with a toast. Nothing is stored, and the adapter keeps
        // showing the advertised name.
        type("   ");
        click(R.id.btn_save);
        assertEquals(set.getString(R.string.m_error_device_name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("", saved());
        assertEquals("ZG01 Bed", set.mBaseReclerViewAdapter.getDisplayName(0));
    }

    @Test
    public void saveWaitingForStorageSavesOnceGranted() {
        open();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With storage denied, saving waits for the permission and stores nothing yet.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        type("Guest bed");
        click(R.id.btn_save);
        assertEquals("", saved());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The grant is delivered with the request code the screen actually used, and the pending
        // save then completes with the success dialog.
        set.onRequestPermissionsResult(shadowOf(set).getLastRequestedPermission().requestCode, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertEquals("Guest bed", saved());
        assertEquals(set.getString(R.string.m_save_success), dialogText());
    }

    @Test
    public void restoreDefaultIsKeptOnlyBySave() {
        open();
        type("Guest bed");
        click(R.id.btn_save);
        // Restore resets the field to the advertised name and the icon to the adapter's own
        // default bitmap, the same object. The stored name keeps "Guest bed" until the next save.
        click(R.id.btn_restore_default);
        assertEquals("ZG01 Bed", ((EditText) set.findViewById(R.id.et_device_name)).getText().toString());
        assertSame(set.mBaseReclerViewAdapter.getDevieIcon(0), icon());
        assertEquals(set.getString(R.string.m_restore_success), dialogText());
        assertEquals("Guest bed", saved());
        click(R.id.btn_save);
        assertEquals("ZG01 Bed", saved());
    }

    @Test
    public void albumPictureIsCroppedIntoIcon() throws Exception {
        // External storage is marked mounted and given a 64x40 source picture, so the crop result
        // can be told apart by its 48-pixel width.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pic = new File(Environment.getExternalStorageDirectory(), "DCIM/bed.png");
        png(pic, 64, 40);
        open();
        click(R.id.ll_device_icon);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_album).performClick();
        Intent pick = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked picture's file Uri must be turned into a content Uri from the app's file
        // provider and passed to the crop action.
        shadowOf(set).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));

        Intent crop = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals("content://com.lordetor.zerogravity.fileprovider/external/DCIM/bed.png", crop.getData().toString());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop activity's output is written by hand as a 48x48 PNG at the path in
        // EXTRA_OUTPUT. The screen then loads the icon from there.
        png(new File(out.getPath()), 48, 48);   // the crop app's answer
        shadowOf(set).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(48, icon().getWidth());

        click(R.id.btn_save);
        // Saving stores the cropped icon under the address and updates the adapter's icon too.
        assertEquals(48, Utils.readIcon(ADDR).getWidth());
        assertEquals(48, set.mBaseReclerViewAdapter.getDevieIcon(0).getWidth());
    }

    private void assertRows(int... visible) {
        // The row order alarm clock, LED lamp, aroma matches features 1, 2 and 3 in the tests
        // below.
        int[] rows = {R.id.ll_alarm_clock, R.id.ll_led_lamp, R.id.ll_aroma};
        for (int i = 0; i < 3; i++) {
            assertEquals("row " + i, visible[i], set.findViewById(rows[i]).getVisibility());
        }
    }

    @Test
    public void threeFeatureRowsForFullBoxAndEachOpensItsScreen() {
        open(new ControlBox("ZG01 Bed", ADDR, -50, null).features(1, 2, 3));
        // Every row is shown when the box reports all three features. Each row opens its own
        // screen; the alarm clock row is checked here.
        assertRows(View.VISIBLE, View.VISIBLE, View.VISIBLE);
        click(R.id.ll_alarm_clock);
        assertEquals(AlarmClockActivity.class.getName(),
                shadowOf(set).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void boxWithoutAromaShowsTwoRows() {
        open(new ControlBox("ZG01 Bed", ADDR, -50, null).features(1, 2));
        // Without feature 3, the aroma row is GONE while the other two rows stay visible.
        assertRows(View.VISIBLE, View.VISIBLE, View.GONE);
        // this package shows neither troubleshooting nor about
        assertEquals(View.GONE, set.findViewById(R.id.ll_troubleshooting).getVisibility());
        assertEquals(View.GONE, set.findViewById(R.id.ll_about).getVisibility());
    }

    @Test
    public void troubleshootingAndAboutShowTheirText() {
        // Runs open first, so the About text is formatted with the connected box's name, address
        // and interface number plus the version name.
        open();
        Activity t = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        assertEquals(t.getString(R.string.set_troubleshooting_text),
                ((TextView) t.findViewById(R.id.tv_troubleshooting)).getText().toString());
        // The back button finishes the troubleshooting screen.
        t.findViewById(R.id.btn_back).performClick();
        assertTrue(t.isFinishing());

        Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String about = ((TextView) a.findViewById(R.id.tv_about)).getText().toString();
        assertEquals(a.getString(R.string.set_about_info, "ZG01 Bed", ADDR, "ZG01", "1.0.3"), about);
    }
}
