/*
 * Exercises SearchActivity: it is opened from the kiosk button, typing lists matching rows with
 * photos, and picking a row returns the product as JSON for the kiosk to display. A second test
 * covers the other branches: a query that is too short, no results, Enter, a scan while searching,
 * closing when idle, and no connection. type() sets the text and then advances the main looper 400
 * ms, so a search scheduled after typing gets to run.
 */
package com.evlavex.consultor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private TestShop shop;

    @Before
    public void startShop() throws Exception {
        shop = TestShop.start();
    }

    @After
    public void stopShop() {
        shop.stop();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void type(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.search_box)).setText(text);
        // Advances 400 ms after each edit; checks that must see results still wait with
        // TestShop.await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static ListView list(SearchActivity search) {
        return search.findViewById(R.id.results_list);
    }

    private static String product(Activity search) throws Exception {
        // The result intent carries the chosen product as a JSON string under "product"; only its
        // name is compared.
        return new JSONObject(shadowOf(search).getResultIntent().getStringExtra("product")).getString("name");
    }

    @Test
    public void pickedSuggestionIsShownByTheKiosk() throws Exception {
        shop.configure("kiosk", "main", true);
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        View button = kiosk.findViewById(R.id.kiosk_search_button);
        TestShop.await(() -> text(kiosk.findViewById(R.id.kiosk_header)).equals("Consulte su precio"));
        button.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(kiosk).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, opened.intent).setup().get();

        type(search, "lech");
        // "lech" matches two served products; row 1 is the lactose-free milk.
        TestShop.await(() -> list(search).getAdapter().getCount() == 2);
        // A null convertView makes the adapter build a fresh row to inspect.
        View row = list(search).getAdapter().getView(1, null, list(search));
        assertEquals("Leche deslactosada 1 L", text(row.findViewById(R.id.item_name)));
        assertEquals("$29.40", text(row.findViewById(R.id.item_price)));
        assertEquals("7501000000031 · LT", text(row.findViewById(R.id.item_meta)));
        ImageView thumb = row.findViewById(R.id.item_thumb);
        TestShop.await(() -> TestShop.showsPhoto(thumb));

        shadowOf(list(search)).performItemClick(1);
        assertTrue(search.isFinishing());
        // Returns the search result to the kiosk as its activity result; the product is checked
        // without waiting, so the kiosk shows it as soon as it receives the result.
        shadowOf(kiosk).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("Leche deslactosada 1 L", text(kiosk.findViewById(R.id.kiosk_product_name)));
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.kiosk_product_layer).getVisibility());
    }

    /**
     * Starts the screen with the given idle time; 0 is used where the idle close does not matter.
     */
    private SearchActivity open(long idleMs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchActivity.EXTRA_IDLE_MS, idleMs);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    @Test
    public void searchBranches() throws Exception {
        AppPrefs prefs = shop.configure("kiosk", "main", true);
        // A minimum of 3 characters makes "le" below too short.
        prefs.setManualMinChars(3);

        SearchActivity search = open(0);
        TextView empty = search.findViewById(R.id.empty_text);
        type(search, "zzz");
        // "zzz" is long enough but matches nothing.
        TestShop.await(() -> text(empty).equals("Sin resultados para \"zzz\""));
        type(search, "le");
        // Checked without waiting: two characters are under the minimum of 3.
        assertEquals("Escriba al menos 3 caracteres", text(empty));

        // Enter: a partial text lists the matches, a full code returns its product at once
        type(search, "leche");
        ((EditText) search.findViewById(R.id.search_box)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Enter on a partial name lists both matches instead of closing the screen.
        TestShop.await(() -> list(search).getAdapter().getCount() == 2);
        type(search, "7501000000055");
        ((EditText) search.findViewById(R.id.search_box)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestShop.await(search::isFinishing);
        // Enter on a full barcode closes the screen with that product as the result.
        assertEquals("Aceite vegetal 900 ml", product(search));

        SearchActivity scanning = open(0);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ScannerBridge.OWN_ACTION).putExtra("data", "7501000000062"));
        // A scan while the screen is open also returns its product and closes the screen.
        TestShop.await(scanning::isFinishing);
        assertEquals("Jabón de tocador", product(scanning));

        // untouched, the screen closes after max(idle_ms, 20 s)
        SearchActivity idle = open(5000);
        // An idle time of 5000 ms is below the 20 s floor, so the screen is still open at 19 s and
        // closed by 21 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(idle.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(idle.isFinishing());

        shop.stop();
        // With the shop stopped, the search reports the no-connection message in the empty-results
        // text.
        SearchActivity offline = open(0);
        type(offline, "arroz");
        TestShop.await(() -> text(offline.findViewById(R.id.empty_text))
                .equals(offline.getString(R.string.no_connection_retry)));
    }
}
