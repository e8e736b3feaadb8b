/*
 * Runs KioskActivity under Robolectric against a local TestShop server and checks what the kiosk
 * shows: the blocking overlay for each setup or licence failure, the header, ads and search button
 * taken from the served config, product lookups from typed or broadcast codes, the return to ads
 * when idle, and periodic refreshes. Each step first writes preferences through the shop, then
 * reopens the kiosk with open(), so the new instance starts with those preferences. Main-looper
 * time only moves when a test calls idle(), so retry, idle and poll timers fire just when a step
 * asks for them.
 */
package com.evlavex.consultor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/** Kiosk start, scan → product and live updates: KioskActivity against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    /**
     * Started fresh before each test and stopped after it, so edits to the served data never leak
     * between tests.
     */
    private TestShop shop;
    private KioskActivity kiosk;
    /**
     * Kept so open() can end the previous kiosk and the last test can destroy the kiosk itself
     * while requests are pending.
     */
    private ActivityController<KioskActivity> controller;

    @Before
    public void setUp() throws Exception {
        shop = TestShop.start();
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    private KioskActivity open() {
        // Ends the earlier kiosk's lifecycle before a new one is built, so each reopen starts from
        // onCreate with the preferences just written.
        if (controller != null) controller.pause().stop().destroy();
        // setup() drives create, start, resume and visible, so the kiosk has already begun its
        // start-up work when get() returns.
        controller = Robolectric.buildActivity(KioskActivity.class).setup();
        return kiosk = controller.get();
    }

    private String text(int id) {
        return ((TextView) kiosk.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return kiosk.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean hasImage(int id) {
        return TestShop.showsPhoto(kiosk.findViewById(id));
    }

    /**
     * Returns true so it can be chained with && inside an await condition, advancing the main
     * looper on every check; idle(0) runs only the tasks that are already due.
     */
    private static boolean idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return true;
    }

    private void awaitText(int id, String expected) {
        TestShop.await(() -> text(id).equals(expected));
    }

    private static void broadcast(String code) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScannerBridge.OWN_ACTION).putExtra("data", code));
    }

    private void type(String code) {
        // Turns each digit into its key code by offset from KEYCODE_0, for example '7' becomes
        // KEYCODE_7, so the code must contain digits only; Enter then submits it.
        for (char c : code.toCharArray()) kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
        kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Waits for the overlay to appear and returns its message, so callers compare the exact reason
     * shown.
     */
    private String blocked() {
        TestShop.await(() -> shown(R.id.blocked_overlay));
        return text(R.id.blocked_message);
    }

    @Test
    public void startBlocksUntilSetUpAndLicensedThenAppliesTheConfig() throws Exception {
        // Only the mode is stored and no server is set, so the kiosk must stop at the needs-setup
        // message and offer the configure button.
        new AppPrefs(RuntimeEnvironment.getApplication()).setDeviceMode("kiosk");
        open();
        assertEquals(kiosk.getString(R.string.needs_setup_kiosk), blocked());
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.blocked_configure).getVisibility());

        AppPrefs prefs = shop.configure("kiosk", "main", false);
        open();
        // The expected text comes from asking the shop directly through ApiClient, so the test
        // does not hard-code the refusal wording.
        assertEquals(ApiClient.validateLicense(prefs, shop.base()).friendlyMessage(), blocked());

        shop.configure("kiosk", "nope", true);
        open();
        // An unknown kiosk name is reported through the kiosk_error string, with the server's
        // message as its argument.
        assertEquals(kiosk.getString(R.string.kiosk_error, "no existe el kiosco «nope»"), blocked());

        shop.configure("kiosk", "main", true);
        open();
        // The header and idle message come from the "main" kiosk config, which also shows the
        // search button and an ad photo.
        awaitText(R.id.kiosk_header, "Consulte su precio");
        assertEquals("Acerque el código de barras al lector", text(R.id.kiosk_idle_message));
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.kiosk_search_button).getVisibility());
        TestShop.await(() -> hasImage(R.id.ad_image));

        // Points every served ad path at an image that does not exist, so the "norte" kiosk below
        // falls back to the idle gradient instead of showing a photo.
        shop.edit("\"/img/ad", "\"/img/missing");
        shop.configure("kiosk", "norte", true);
        open();
        awaitText(R.id.kiosk_header, "Precios Norte");
        assertEquals(View.GONE, kiosk.findViewById(R.id.kiosk_search_button).getVisibility());
        ImageView ad = kiosk.findViewById(R.id.ad_image);
        // idle(1) lets image-load callbacks posted to the main looper run between checks.
        TestShop.await(() -> idle(1) && ad.getBackground() != null && shadowOf(ad.getBackground()).getCreatedFromResId() == R.drawable.gradient_idle);

        shop.stop();
        open();
        // With the shop down the status counts down to the next retry; after the first 5 s wait
        // the next countdown reads 10, so the retry delay grows.
        awaitText(R.id.kiosk_status, kiosk.getString(R.string.no_connection_retry_in, 5));
        idle(5);
        awaitText(R.id.kiosk_status, kiosk.getString(R.string.no_connection_retry_in, 10));
    }

    @Test
    public void scanShowsTheProductIdleBringsAdsBackSetupCodeOpensSettings() {
        new AppPrefs(RuntimeEnvironment.getApplication()).setDeviceMode("kiosk");
        open();
        // On an unconfigured kiosk a scanned code is read as a setup code; "###" is rejected with
        // a toast and opens nothing.
        broadcast("###");
        awaitText(R.id.kiosk_toast, kiosk.getString(R.string.setup_invalid));
        assertNull(shadowOf(kiosk).getNextStartedActivity());

        // A URL that carries server and token query parameters; the kiosk hands it unchanged to
        // SettingsActivity as the setup_code extra.
        String code = shop.base() + "/?server=" + shop.base() + "&token=main";
        broadcast(code);
        // Runs the broadcast handling that is queued on the main looper before the started intent
        // is read.
        idle(0);
        Intent started = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(code, started.getStringExtra("setup_code"));

        shop.configure("kiosk", "main", true);
        open();
        awaitText(R.id.kiosk_header, "Consulte su precio");

        // Typed through key events; the next lookup arrives by broadcast instead, and both fill
        // the same product layer.
        type("7501000000017");
        awaitText(R.id.kiosk_product_name, "Café molido 500 g");
        assertEquals("$89.50", text(R.id.kiosk_product_price));
        assertEquals("Código: 7501000000017   Unidad: PZA", text(R.id.kiosk_product_code));
        assertEquals("Café de altura, tostado medio.", text(R.id.kiosk_product_desc));
        TestShop.await(() -> hasImage(R.id.kiosk_product_image));

        broadcast("7501000000055");
        awaitText(R.id.kiosk_product_name, "Aceite vegetal 900 ml");
        // Shows the price format: a thousands separator and two decimals.
        assertEquals("$1,249.99", text(R.id.kiosk_product_price));

        broadcast("999");
        // A miss only shows a toast; the product already on screen stays.
        awaitText(R.id.kiosk_toast, "No se encontró «999»");
        assertEquals("Aceite vegetal 900 ml", text(R.id.kiosk_product_name));

        // 20 s matches the served idle_timeout_seconds, which the next test raises to 300; after
        // it the product layer is hidden and the ads come back.
        idle(20);
        assertEquals(View.GONE, kiosk.findViewById(R.id.kiosk_product_layer).getVisibility());
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.ads_layer).getVisibility());
    }

    @Test
    public void pollRefillsTheShownProductAndReappliesTheConfig() throws Exception {
        // A 300 s idle timeout keeps the product on screen through the 60 s wait below, so its
        // refreshed price can be read.
        shop.edit("\"idle_timeout_seconds\": 20", "\"idle_timeout_seconds\": 300");
        shop.configure("kiosk", "main", true);
        open();
        awaitText(R.id.kiosk_header, "Consulte su precio");
        broadcast("7501000000017");
        awaitText(R.id.kiosk_product_price, "$89.50");

        shop.edit("\"price\": 89.5", "\"price\": 95");
        shop.edit("Consulte su precio", "Precios de hoy");
        // One minute of looper time lets a poll run, fetching the config and the product on screen
        // again.
        idle(60);
        awaitText(R.id.kiosk_product_price, "$95.00");
        awaitText(R.id.kiosk_header, "Precios de hoy");
    }

    @Test
    public void aPollAndRefreshStillRunningWhenTheKioskClosesScheduleNothingMore() throws Exception {
        shop.configure("kiosk", "main", true);
        open();
        awaitText(R.id.kiosk_header, "Consulte su precio");
        // The port is kept so a silent socket can take the shop's place on it.
        int port = shop.port();
        shop.stop();
        // Accepts connections but never answers, so the kiosk's poll and refresh requests stay in
        // flight; the 10 s accept timeout makes the test fail instead of hang.
        try (ServerSocket silent = new ServerSocket(port)) {
            silent.setSoTimeout(10_000);
            idle(300);
            Socket poll = silent.accept();
            Socket refresh = silent.accept();
            // The kiosk is destroyed while both requests are still waiting; closing the sockets
            // afterwards makes both of them fail only after destroy.
            controller.pause().stop().destroy();
            poll.close();
            refresh.close();
        }
        // Without the fix the late reschedules run after destroy and the closed executor throws.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) idle(300);
        // Cleared because this controller was already destroyed above.
        controller = null;
    }
}
