/*
 * Runs MainActivity in phone mode against the shop. A scan arrives as a ScannerBridge broadcast
 * and fills the product card, a miss hides the card, and the search menu opens SearchActivity with
 * a currency extra. While the licence is refused, scans change nothing, and a denied camera
 * permission is reported. With the server down, the activity retries on its own until a server on
 * the same port answers.
 */
package com.evlavex.consultor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TestShop shop;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startShop() throws Exception {
        shop = TestShop.start();
    }

    @After
    public void stopShop() {
        shop.stop();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void scan(String code) {
        // Sends the code through ScannerBridge's own broadcast action, the same path the kiosk
        // tests use.
        app.sendBroadcast(new Intent(ScannerBridge.OWN_ACTION).putExtra("data", code));
    }

    @Test
    public void scansShowTheProductCard() {
        // Granted up front; the licence test leaves it ungranted so it can answer the permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shop.configure("phone", "main", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestShop.await(() -> text(activity, R.id.status_text).equals(app.getString(R.string.ready_to_scan)));

        scan("7501000000017");
        TestShop.await(() -> text(activity, R.id.product_name).equals("Café molido 500 g"));
        assertEquals("$89.50", text(activity, R.id.product_price));
        assertEquals("Código: 7501000000017   Unidad: PZA", text(activity, R.id.product_code));
        assertEquals("Café de altura, tostado medio.", text(activity, R.id.product_desc));
        ImageView photo = activity.findViewById(R.id.product_image);
        TestShop.await(() -> TestShop.showsPhoto(photo));

        scan("7501000000048");
        TestShop.await(() -> text(activity, R.id.product_name).equals("Arroz blanco 1 kg"));
        assertEquals("$34.00", text(activity, R.id.product_price));

        scan("9999");
        TestShop.await(() -> text(activity, R.id.status_text).equals("No se encontró «9999»"));
        // Unlike the kiosk, a miss here hides the card instead of keeping the last product.
        assertEquals(View.GONE, activity.findViewById(R.id.product_card).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertNotNull(search.intent.getStringExtra(SearchActivity.EXTRA_CURRENCY));
    }

    @Test
    public void refusedLicenceAndDeniedCameraAreShown() {
        shop.configure("phone", "main", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String refused = ApiClient.validateLicense(new AppPrefs(app), shop.base()).friendlyMessage();
        TestShop.await(() -> text(activity, R.id.status_text).equals(refused));

        scan("7501000000017");
        TestShop.await(() -> true);
        // While the licence is refused the scan is ignored: the card stays hidden and the refusal
        // message stays.
        assertEquals(View.GONE, activity.findViewById(R.id.product_card).getVisibility());
        assertEquals(refused, text(activity, R.id.status_text));

        // the permission dialog's answer: denied
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(request.requestedPermissions[0].equals(Manifest.permission.CAMERA));
        // Robolectric records the permission request as a started activity, and the cancelled
        // result answers it as denied.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.camera_denied), text(activity, R.id.status_text));
    }

    @Test
    public void retriesByItselfUntilTheServerAnswers() throws Exception {
        shop.configure("phone", "main", true);
        // The port is kept so a server with the same data can come back on it later.
        int port = shop.port();
        shop.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestShop.await(() -> text(activity, R.id.status_text).equals(app.getString(R.string.no_connection_retry)));

        ShopServer back = ShopServer.start(port, shop.data);
        try {
            // Five seconds of looper time lets the scheduled retry run and reach the restored
            // server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            TestShop.await(() -> text(activity, R.id.status_text).equals(app.getString(R.string.ready_to_scan)));
            scan("7501000000017");
            TestShop.await(() -> text(activity, R.id.product_name).equals("Café molido 500 g"));
        } finally {
            back.stop();
        }
    }
}
