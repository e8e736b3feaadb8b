/*
 * Checks how the app chooses its first screen. LauncherActivity routes to mode selection,
 * settings, MainActivity or KioskActivity depending on the stored mode and setup.
 * ModeSelectActivity marks a recommended mode from camera presence and screen width, and can take
 * a setup QR code. Setup links and scanned codes open SettingsActivity, which tests the server at
 * once, and a link goes through the PIN first when one is set. The helpers build an activity
 * through resume and read the intent it started.
 */
package com.evlavex.consultor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private TestShop shop;

    @Before
    public void setUp() throws Exception {
        shop = TestShop.start();
        SettingsTest.resetGate();
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    private static String next(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        return started(activity);
    }

    private static String started(Activity activity) {
        // getNextStartedActivity consumes the intent it returns, so repeated calls read the
        // started activities in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static ModeSelectActivity modeSelect() {
        return Robolectric.buildActivity(ModeSelectActivity.class).setup().get();
    }

    /** Settings opened with a setup code test it at once: the licence refusal, and save anyway offered. */
    private static SettingsActivity testedAtOnce(Intent intent, String server) {
        // The intent carries the setup code, so the settings screen fills in its fields and runs
        // the test during setup.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        TextView result = settings.findViewById(R.id.test_result);
        // The "norte" token in the code fills the kiosk field; its licence is refused, so a
        // save-anyway dialog is offered.
        TestShop.await(() -> result.getText().toString().contains("Licencia rechazada"));
        assertEquals(server, ((TextView) settings.findViewById(R.id.setting_url)).getText().toString());
        assertEquals("norte", ((TextView) settings.findViewById(R.id.setting_kiosk)).getText().toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.save_anyway), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        return settings;
    }

    /** Presses the QR button and hands the started scanner's result back. */
    private static void scan(Activity select, String code) {
        select.findViewById(R.id.mode_scan_setup).performClick();
        // Exactly one activity, the scanner, must have started; its result then comes back with
        // the code under the ZXing result extra.
        Intent scanner = shadowOf(select).getNextStartedActivity();
        assertNull(shadowOf(select).getNextStartedActivity());
        shadowOf(select).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
    }

    @Test
    public void firstStartAsksForTheModeThenOpensTheChosenOne() {
        // With nothing stored, the first launch asks for the mode.
        assertEquals(ModeSelectActivity.class.getName(), next(LauncherActivity.class));
        ModeSelectActivity select = modeSelect();
        select.findViewById(R.id.mode_phone).performClick();
        // Choosing phone with no server opens settings, and the launcher keeps sending the user
        // there.
        assertEquals(SettingsActivity.class.getName(), started(select));
        assertEquals(SettingsActivity.class.getName(), next(LauncherActivity.class));
        shop.configure("phone", "main", false);
        // Once a server is set, the launcher opens MainActivity even though the licence flag is
        // false.
        assertEquals(MainActivity.class.getName(), next(LauncherActivity.class));
        select = modeSelect();
        select.findViewById(R.id.mode_kiosk).performClick();
        // Choosing kiosk returns to the launcher, which then opens KioskActivity.
        assertEquals(LauncherActivity.class.getName(), started(select));
        assertEquals(KioskActivity.class.getName(), next(LauncherActivity.class));
    }

    @Test
    public void modeChoiceRecommendsAndSetsUpFromAScannedCode() {
        ModeSelectActivity select = modeSelect();
        // With no camera the kiosk badge is shown and the QR button is hidden; with a camera the
        // phone badge is shown instead.
        assertEquals(View.VISIBLE, select.findViewById(R.id.mode_kiosk_badge).getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.mode_scan_setup).getVisibility());
        shadowOf(select.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        select = modeSelect();
        assertEquals(View.VISIBLE, select.findViewById(R.id.mode_phone_badge).getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.mode_kiosk_badge).getVisibility());
        // An unreadable code only shows a toast, and the selector stays open for another try.
        scan(select, "no es un QR");
        assertEquals(select.getString(R.string.setup_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());
        // This code has no mode parameter, and the stored mode afterwards is phone.
        scan(select, "evlavex://setup?server=" + shop.base() + "&token=norte");
        assertEquals("phone", new AppPrefs(select).deviceMode());
        testedAtOnce(shadowOf(select).getNextStartedActivity(), shop.base());
        // A 600dp-wide screen brings the kiosk recommendation back even with a camera.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertEquals(View.VISIBLE, modeSelect().findViewById(R.id.mode_kiosk_badge).getVisibility());
    }

    @Test
    public void setupLinkOpensSettingsThatTestItAfterThePin() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("evlavex://setup?server=" + shop.base() + "&token=norte&mode=kiosk"));
        // No PIN is set yet, so the link opens settings directly, with the kiosk mode from the
        // link already chosen.
        Activity activity = Robolectric.buildActivity(SetupLinkActivity.class, link).setup().get();
        SettingsActivity settings = testedAtOnce(shadowOf(activity).getNextStartedActivity(), shop.base());
        assertTrue(((RadioButton) settings.findViewById(R.id.mode_option_kiosk)).isChecked());

        new AppPrefs(activity).setPin("2468");
        // Each pair is the PIN typed and whether OK is pressed: a wrong PIN, a cancel, then the
        // right PIN.
        String[][] answers = {{"1111", "ok"}, {"", "cancel"}, {"2468", "ok"}};
        for (String[] answer : answers) {
            activity = Robolectric.buildActivity(SetupLinkActivity.class, link).setup().get();
            SettingsTest.answerPin(answer[0], answer[1].equals("ok"));
            // The link activity finishes in every case; only the right PIN starts settings.
            assertTrue(activity.isFinishing());
            if (answer[0].equals("1111")) {
                assertEquals(activity.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
            }
            if (!answer[0].equals("2468")) assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // the right PIN opens the form at once, with no second PIN dialog
        testedAtOnce(shadowOf(activity).getNextStartedActivity(), shop.base());
    }
}
