package com.evlavex.consultor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private TestShop shop;
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        shop = TestShop.start();
        prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        resetGate();
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    /** SettingsGate's static state outlives a test, while the fake clock starts anew. */
    static void resetGate() throws Exception {
        for (String name : new String[]{"failures", "lockedUntil", "unlockedAt"}) {
            Field field = SettingsGate.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("failures") ? (Object) 0 : (Object) 0L);
        }
    }

    /** Types the PIN into the dialog SettingsGate shows and presses OK or Cancel. */
    static void answerPin(String pin, boolean ok) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCurrentFocus()).setText(pin);
        dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static void check(Activity a, int id, boolean on) {
        ((Checkable) a.findViewById(id)).setChecked(on);
    }

    /** Runs the connection test and returns its final line. */
    private static String test(Activity a) {
        a.findViewById(R.id.test_button).performClick();
        String finding = a.getString(R.string.finding_server), testing = a.getString(R.string.testing);
        TestShop.await(() -> !text(a, R.id.test_result).equals(finding) && !text(a, R.id.test_result).equals(testing));
        return text(a, R.id.test_result);
    }

    private static String fail(Activity a, String why) {
        return a.getString(R.string.test_fail, why);
    }

    /** Save, whose test fails against the stand-in (licence), then "save anyway". */
    private static void saveAnyway(Activity a) {
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.save_button).performClick();
        TestShop.await(() -> ShadowDialog.getLatestDialog() != before);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void settingsShowTestAndSaveAnyway() {
        shop.configure("phone", "norte", false);
        prefs.saveScanner(false, "com.scan.ACTION", "data");
        SettingsActivity a = open();
        assertEquals(shop.base(), text(a, R.id.setting_url));
        assertEquals("norte", text(a, R.id.setting_kiosk));
        assertEquals("com.scan.ACTION", text(a, R.id.setting_scanner_action));
        type(a, R.id.setting_url, "");
        assertEquals(fail(a, a.getString(R.string.server_empty)), test(a));
        type(a, R.id.setting_url, shop.base());
        assertEquals(fail(a, "Licencia rechazada por el servidor: licencia no registrada para este equipo"), test(a));
        ((RadioGroup) a.findViewById(R.id.setting_mode)).check(R.id.mode_option_kiosk);
        saveAnyway(a);
        Intent restart = started(a);
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(prefs.isKiosk());
        assertEquals(0, prefs.lastLicenseOkMs());
    }

    @Test
    public void connectionTestNamesWhatFailed() throws Exception {
        int dead;
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        SettingsActivity a = open();
        type(a, R.id.setting_url, "mi tienda");
        assertEquals(fail(a, a.getString(R.string.server_invalid, "mi tienda")), test(a));
        type(a, R.id.setting_url, "127.0.0.1:" + dead);
        assertEquals(fail(a, a.getString(R.string.server_unreachable, "127.0.0.1:" + dead)), test(a));
        // a device already set up tests a handed-in code at once but offers no save anyway
        shop.configure("phone", "main", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_SETUP, shop.base() + "/").putExtra(SettingsActivity.EXTRA_AUTO_SAVE, true);
        SettingsActivity b = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        TestShop.await(() -> text(b, R.id.test_result).contains("Licencia rechazada"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void saveAnywayStoresTheFormWithAPinOfFourToEightDigits() {
        SettingsActivity a = open();
        type(a, R.id.setting_url, shop.base());
        type(a, R.id.setting_kiosk, "norte");
        check(a, R.id.setting_keep_screen, false);
        check(a, R.id.setting_scanner_auto, false);
        type(a, R.id.setting_scanner_action, "com.scan.ACTION");
        type(a, R.id.setting_scanner_extra, "data");
        check(a, R.id.setting_pin_enabled, true);
        for (String pin : new String[]{"123", ""}) {
            type(a, R.id.setting_pin, pin);
            saveAnyway(a);
            assertEquals(a.getString(R.string.pin_needed), ((EditText) a.findViewById(R.id.setting_pin)).getError());
            assertEquals("", prefs.serverUrl());
            assertFalse(prefs.hasPin());
        }
        type(a, R.id.setting_pin, "12345678");
        saveAnyway(a);
        assertTrue(prefs.checkPin("12345678"));
        assertEquals(shop.base(), prefs.serverUrl());
        assertEquals("norte", prefs.kioskToken());
        assertEquals("phone", prefs.deviceMode());
        assertFalse(prefs.keepScreenOn());
        assertFalse(prefs.scannerAuto());
        assertEquals("com.scan.ACTION", prefs.scannerAction());
        assertEquals("data", prefs.scannerExtra());
        assertEquals(0, prefs.lastLicenseOkMs());
    }

    /** Saves (anyway) with the given mode and home switch; returns the alias state. */
    private int saveHome(boolean kiosk, boolean home) {
        SettingsActivity a = open();
        ((RadioGroup) a.findViewById(R.id.setting_mode)).check(kiosk ? R.id.mode_option_kiosk : R.id.mode_option_phone);
        assertEquals(kiosk ? View.VISIBLE : View.GONE, a.findViewById(R.id.home_section).getVisibility());
        check(a, R.id.setting_home, home);
        saveAnyway(a);
        Intent chooser = null;
        for (Intent next; (next = started(a)) != null; ) if (next.getComponent() == null) chooser = next;
        assertEquals(kiosk && home, chooser != null);
        if (chooser != null) {
            assertTrue(chooser.getAction().equals(android.provider.Settings.ACTION_HOME_SETTINGS)
                    || chooser.hasCategory(Intent.CATEGORY_HOME));
        }
        return a.getPackageManager().getComponentEnabledSetting(
                new ComponentName(a, "com.evlavex.consultor.HomeAlias"));
    }

    @Test
    public void homeAliasFollowsKioskModeAndSwitch() {
        shop.configure("kiosk", "main", false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, saveHome(true, true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, saveHome(false, true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, saveHome(true, true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, saveHome(true, false));
    }

    @Test
    public void pinGateOpensSettingsOnceForTheRightPin() {
        shop.configure("phone", "main", false).setPin("2468");
        Activity host = Robolectric.buildActivity(ModeSelectActivity.class).setup().get();
        SettingsGate.open(host);
        answerPin("1111", true);
        assertEquals(host.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(started(host));
        SettingsGate.open(host);
        answerPin("2468", true);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, started(host)).setup().get();
        assertEquals(shop.base(), text(a, R.id.setting_url));
        // opened again without the gate, Settings ask for the PIN themselves; cancel closes them
        SettingsActivity b = open();
        assertNull(b.findViewById(R.id.setting_url));
        answerPin("", false);
        assertTrue(b.isFinishing());
    }

    @Test
    public void fifthWrongPinLocksTheGateForAMinute() {
        prefs.setPin("2468");
        Activity host = Robolectric.buildActivity(ModeSelectActivity.class).setup().get();
        for (int i = 1; i <= 5; i++) {
            SettingsGate.open(host);
            answerPin("0000", true);
            assertEquals(host.getString(i < 5 ? R.string.pin_wrong : R.string.pin_locked),
                    ShadowToast.getTextOfLatestToast());
        }
        Dialog last = ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        SettingsGate.open(host);
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(host.getString(R.string.pin_locked), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SettingsGate.open(host);
        answerPin("2468", true);
        assertEquals(SettingsActivity.class.getName(), started(host).getComponent().getClassName());
    }
}
