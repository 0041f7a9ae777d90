/*
 * Robolectric tests of the device list's overflow menu and the screens it leads to. These cover
 * the version toast, a language choice that recreates the activity, the guide page, the service
 * phone number and the call permission it needs, and the mesh dialog that selects several boxes of
 * one name prefix. The menu helper opens the popup from iv_more, clicks an item in the newest
 * popup window and idles. The dialog helpers take the newest AlertDialog and force a layout of its
 * custom view so that list rows exist before they are clicked. After a recreation, tests read the
 * live activity from Robolectric's ActivityController, because the old reference is stale.
 */
package com.lordetor.rmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.adapter.LangAdapter;
import com.lordetor.rmcontrol.standin.ControlBox;
import com.lordetor.rmcontrol.standin.Host;
import com.lordetor.rmcontrol.tools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The application is the source of the popup window, the permission grants and denials, and
     * the telephony service shadowed in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.prepare();
    }

    /** opens the more popup and taps one of its items */
    private void menu(MainActivity main, int item) {
        main.findViewById(R.id.iv_more).performClick();
        // Robolectric's latest popup window is the one just opened by iv_more. The item is looked
        // up in its content view, not in the activity.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        Host.idle();
    }

    private static <T extends View> T custom(AlertDialog dialog) {
        // androidx.appcompat.R.id.custom is the frame AlertDialog uses for a view set with
        // setView. Its first child is the list the dialog shows.
        View view = ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // Without this measure and layout pass at 480x800, ListView and RecyclerView create no
        // child rows. getChildAt and findViewHolderForAdapterPosition would then return null.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        // The cast is unchecked, so a wrong T only fails where the caller uses the result.
        return (T) view;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void versionItemShowsVersionName() {
        MainActivity main = Host.startMain();
        menu(main, R.id.tv_version);
        // The item toasts the version name, and the popup must be dismissed after the tap.
        assertEquals("Version: 1.0.3", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    /** picks a language by its row in the dialog and confirms; returns the recreated screen */
    private MainActivity chooseLanguage(MainActivity main, int row) {
        // The controller is taken before confirming, because confirming recreates the activity.
        // controller.get() then returns the new instance, while main still points to the finished
        // one.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        menu(main, R.id.tv_lang);
        ViewGroup list = custom(dialog());
        // The row index picks the language. In languageSwitchesToChineseAndBack, row 1 gives the
        // Chinese title and row 0 gives English.
        list.getChildAt(row).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        return (MainActivity) controller.get();
    }

    @Test
    public void deviceInKoreanSelectsKorean() {
        // The default locale is set before the screen starts, so the dialog's adapter must
        // preselect "ko" with no user choice.
        Locale.setDefault(Locale.KOREAN);
        menu(Host.startMain(), R.id.tv_lang);
        ListView list = custom(dialog());
        assertEquals("ko", ((LangAdapter) list.getAdapter()).getLangCode());
    }

    @Test
    public void languageSwitchesToChineseAndBack() {
        MainActivity main = Host.startMain();
        assertEquals("Devices", title(main));
        main = chooseLanguage(main, 1);
        // The title text changes only in the recreated activity returned by chooseLanguage, which
        // shows that the new locale is applied on recreation.
        assertEquals("设备", title(main));
        main = chooseLanguage(main, 0);
        assertEquals("Devices", title(main));
    }

    @Test
    public void guideOpensAndTapCloses() {
        MainActivity main = Host.startMain();
        menu(main, R.id.tv_guide);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The GUIDE extra set to true makes SplashActivity act as a guide page. It stays open
        // showing menu_guide_text until ll_guide is tapped.
        assertTrue(intent.getBooleanExtra("GUIDE", false));
        SplashActivity guide = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertFalse(guide.isFinishing());
        assertEquals(guide.getString(R.string.menu_guide_text),
                ((TextView) guide.findViewById(R.id.tv_guide_text)).getText().toString());
        guide.findViewById(R.id.ll_guide).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void launcherWithoutGuideOpensMain() {
        // Without the GUIDE extra, SplashActivity forwards to MainActivity and finishes itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private AlertDialog phoneDialog(MainActivity main, String number) {
        // Opens the phone item, types the number and presses OK. The dialog is returned so callers
        // can check whether it closed (accepted) or stayed open (refused).
        menu(main, R.id.tv_phone);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.et_phone)).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void phoneNumberSavedAndReadBack() {
        MainActivity main = Host.startMain();
        // A valid number closes the dialog and is stored. Reopening the item pre-fills the field
        // with the stored value.
        assertFalse(phoneDialog(main, "4008001234").isShowing());
        assertEquals("4008001234", Utils.readPhoneNumber());
        menu(main, R.id.tv_phone);
        assertEquals("4008001234", ((EditText) dialog().findViewById(R.id.et_phone)).getText().toString());
    }

    @Test
    public void emptyPhoneNumberRefused() {
        MainActivity main = Host.startMain();
        // A single space counts as empty: the dialog stays open, the menu_phone_empty toast shows,
        // and readPhoneNumber still returns "".
        assertTrue(phoneDialog(main, " ").isShowing());
        assertEquals(main.getString(R.string.menu_phone_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("", Utils.readPhoneNumber());
    }

    @Test
    public void callPermissionGrantRedials() {
        // With the SIM ready and CALL_PHONE denied, the phone button must request the permission
        // with code 2 instead of calling.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        MainActivity main = Host.startMain();
        Utils.savePhoneNumber("4008001234");
        main.findViewById(R.id.fabPhone).performClick();
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission result is delivered by hand with code 2 and a grant. The screen must then
        // place the call itself: ACTION_CALL to "tel:" plus the saved number.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4008001234", call.getDataString());
    }

    private static RecyclerView meshList(MainActivity main) {
        // Idles first so the transaction that adds the "mesh" DialogFragment has run. Only then do
        // the fragment and its dialog exist.
        Host.idle();
        DialogFragment mesh = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("mesh");
        return custom((AlertDialog) mesh.getDialog());
    }

    private static View row(RecyclerView list, int row) {
        // Returns null, and so throws here, for any position that has no laid-out holder.
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    @Test
    public void meshChecksOnePrefixAndConnects() {
        // All four boxes share group 0123, but their names differ. a and b start with ZG01, c
        // starts with WFRM, and d's name has only two characters.
        ControlBox a = new ControlBox("ZG01-A", "C0:FF:EE:00:00:01", -40, "0123");
        ControlBox b = new ControlBox("ZG01-B", "C0:FF:EE:00:00:02", -50, "0123");
        ControlBox c = new ControlBox("WFRM-C", "C0:FF:EE:00:00:03", -60, "0123");
        ControlBox d = new ControlBox("ZG", "C0:FF:EE:00:00:04", -70, "0123");   // a short name
        MainActivity main = Host.startMain(a, b, c, d);
        menu(main, R.id.tv_mesh);
        RecyclerView list = meshList(main);
        // Every row is tapped in order. The asserts below show that only a and b end up checked:
        // c, with its different prefix, and d, with its short name, are refused.
        for (int i = 0; i < 4; i++) {
            row(list, i).performClick();
        }
        // Fetched again after idling, so the checkbox states are read from holders as they stand
        // after the taps.
        list = meshList(main);
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.cb_select)).isChecked());
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.cb_select)).isChecked());
        assertFalse(((CheckBox) row(list, 2).findViewById(R.id.cb_select)).isChecked());
        assertFalse(((CheckBox) row(list, 3).findViewById(R.id.cb_select)).isChecked());
        // the checked first row's holder is reused for another row, as in scrolling: a stays checked
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(0), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(a.isConnected());
        assertEquals(RemoteActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void meshWithNoneCheckedWarnsAndCloseRestoresList() {
        ControlBox a = new ControlBox("ZG01-A", "C0:FF:EE:00:00:01", -40, "0123");
        MainActivity main = Host.startMain(a);
        menu(main, R.id.tv_mesh);
        // the system recreates the screen while the dialog is open
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        // Recreating while the dialog is open makes the fragment manager restore the "mesh" dialog
        // in the new activity. The old main and its dialog are no longer used.
        controller.recreate();
        main = (MainActivity) controller.get();
        a.advertise();                  // found again by the new screen's scan
        Host.idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("mesh")).getDialog();
        // Nothing is checked in the restored list, so OK must keep the dialog open and show the
        // menu_mesh_none toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.menu_mesh_none), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Cancelling closes the dialog and must return row taps to the device list.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // the list's own tap again: it connects
        RemoteActivity remote = Host.connect(main, 0);
        assertTrue(a.isConnected());
        assertTrue(remote != null);
    }
}
