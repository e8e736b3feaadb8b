package com.evlavex.consultor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void readsSetupLinksAndPlainAddresses() {
        ApiClient.SetupCode link = ApiClient.parseSetup(
                "evlavex://setup?server=http://10.0.0.5:8080&token=norte&mode=kiosk");
        assertEquals("http://10.0.0.5:8080", link.server);
        assertEquals("norte", link.token);
        assertEquals("kiosk", link.mode);

        ApiClient.SetupCode plain = ApiClient.parseSetup(" tienda.example:8080/ ");
        assertEquals("tienda.example:8080/", plain.server);
        assertNull(plain.token);
        assertNull(plain.mode);

        assertNull(ApiClient.parseSetup("no es un servidor"));
        assertNull(ApiClient.parseSetup("evlavex://setup?token=main"));
        assertNull(ApiClient.parseSetup(""));

        assertEquals("http://tienda.example:8080", ApiClient.normalizeBase("tienda.example:8080//"));
        assertEquals("https://tienda.example", ApiClient.normalizeBase("https://tienda.example/"));
    }

    @Test
    public void formatsPricesWithTheKioskCurrency() throws Exception {
        assertEquals("$1,249.99", ApiClient.formatPrice(null, 1249.99));
        JSONObject euro = new JSONObject("{\"symbol\":\"€\",\"decimals\":2,\"decimal_separator\":\",\","
                + "\"thousands_separator\":\".\",\"symbol_after\":true}");
        assertEquals("1.249,50 €", ApiClient.formatPrice(euro, 1249.5));
        assertEquals("¢35", ApiClient.formatPrice(new JSONObject("{\"symbol\":\"¢\",\"decimals\":0}"), 34.6));
    }

    @Test
    public void looksUpProductsOnTheShopServer() throws Exception {
        TestShop shop = TestShop.start();
        try {
            AppPrefs prefs = shop.configure("kiosk", "main", true);
            assertEquals(shop.base(), ApiClient.resolveServer(shop.base().substring(7)));
            JSONObject init = ApiClient.init(prefs);
            assertEquals("Sucursal Centro", init.getJSONObject("config").getString("name"));
            assertFalse(ApiClient.init(shop.base(), "sur").optBoolean("ok"));

            JSONObject found = ApiClient.lookupScan(prefs, "7501000000024");
            assertEquals("Leche entera 1 L", found.getJSONObject("product").getString("name"));
            assertEquals(2, ApiClient.lookup(prefs, "leche", "manual").getJSONArray("results").length());
            JSONObject missing = ApiClient.lookupScan(prefs, "9999");
            assertTrue(missing.getBoolean("not_found"));
            assertEquals(1, ApiClient.suggest(prefs, "ACEITE").getJSONArray("results").length());
            assertEquals("Arroz blanco 1 kg", ApiClient.product(prefs, 4).getJSONObject("product").getString("name"));

            shop.edit("\"kiosk_module\": true", "\"kiosk_module\": false");
            try {
                ApiClient.init(prefs);
                fail("a server without the kiosk module must say so");
            } catch (ApiClient.EndpointMissingException expected) {
                // the settings and the kiosk show kiosk_module_missing
            }
        } finally {
            shop.stop();
        }
    }

    @Test
    public void tellsALicenceRefusalFromAnUnreachableServer() throws Exception {
        TestShop shop = TestShop.start();
        AppPrefs prefs = shop.configure("kiosk", "main", false);
        ApiClient.LicenseResult refused = ApiClient.validateLicense(prefs, shop.base());
        shop.stop();
        assertFalse(refused.authorized);
        assertFalse(refused.networkError);
        assertTrue(refused.technicalMessage().contains("licencia no registrada"));

        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ApiClient.LicenseResult down = ApiClient.validateLicense(prefs, "http://127.0.0.1:" + closed);
        assertFalse(down.authorized);
        assertTrue(down.networkError);
        assertFalse(down.friendlyMessage().equals(refused.friendlyMessage()));
    }
}
