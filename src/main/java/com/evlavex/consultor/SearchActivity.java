/*
 * Runs a manual product search screen that returns one chosen product, as JSON text, to its
 * caller. Typing restarts a 350 ms timer that runs a suggestion request on a single background
 * thread. Enter, or a code from the hardware scanner bridge, skips the timer and runs an exact
 * lookup instead. Both paths record their query in pendingQuery, and each answer is posted back to
 * the main thread, where an answer for a query that no longer matches is dropped. The results
 * list, the adapter and the empty-state text are changed only on the main thread, and an optional
 * idle timer closes the screen after inactivity.
 */
package com.evlavex.consultor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Búsqueda manual con sugerencias en vivo — modo teléfono.
 *
 * Cada tecla dispara una sugerencia (debounce corto); la lista muestra
 * nombre, precio, código, unidad y foto.
 *
 * Al tocar un resultado se devuelve el producto de inmediato; Enter hace
 * búsqueda exacta por si se escribió el código completo.
 */
public class SearchActivity extends AppCompatActivity {

    /**
     * Extra holding the currency object as JSON text; onCreate parses it and every row passes it
     * to ApiClient.formatPrice. It stays null if the extra is absent or does not parse.
     */
    public static final String EXTRA_CURRENCY = "currency";

    /**
     * Width and height in pixels for every thumbnail, used for both the cache lookup and the load
     * so that both refer to the same size.
     */
    private static final int THUMB_PX = 160;

    /**
     * One worker thread runs suggestions and lookups in the order they are submitted; onDestroy
     * shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Backing list for the adapter and the click listener; it is changed only from main-thread
     * code, so row positions and list indexes stay consistent.
     */
    private final List<JSONObject> results = new ArrayList<>();

    private AppPrefs prefs;
    private ImageLoader images;
    private JSONObject currency;

    private EditText searchBox;
    private ResultsAdapter adapter;
    private TextView emptyText;

    // Lector de códigos externo mientras la búsqueda está abierta.
    private ScannerBridge intentScanner;

    // Cierre por inactividad.
    public static final String EXTRA_IDLE_MS = "idle_ms";
    public static final String EXTRA_SHOW_CODE = "show_code";
    public static final String EXTRA_SHOW_UOM = "show_uom";
    /**
     * Both flags default to true when the caller sends no extra; with both false, or with code and
     * unit both empty, a row's meta line is hidden.
     */
    private boolean showCode = true;
    private boolean showUom = true;
    /**
     * Zero disables the idle close. touchIdle raises any positive value below 20000 to 20000, so
     * 5000 still closes the screen after 20 seconds.
     */
    private long idleMs = 0;
    private final Runnable idleRunnable = () -> finish();

    // Búsqueda „en vuelo": se ignoran respuestas que ya no correspondan
    // al texto actual del cuadro de búsqueda.
    private String pendingQuery = "";

    /**
     * Held as a single Runnable instance so that removeCallbacks can cancel the exact debounce
     * post that is pending.
     */
    private final Runnable searchRunnable = this::runSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPrefs(this);
        images = ImageLoader.get(this);
        setContentView(R.layout.activity_search);

        Intent args = getIntent();
        String currencyJson = args.getStringExtra(EXTRA_CURRENCY);
        if (currencyJson != null) {
            try {
                // A malformed currency string is ignored and currency stays null.
                currency = new JSONObject(currencyJson);
            } catch (Exception ignored) {
            }
        }
        showCode = args.getBooleanExtra(EXTRA_SHOW_CODE, true);
        showUom = args.getBooleanExtra(EXTRA_SHOW_UOM, true);
        idleMs = args.getLongExtra(EXTRA_IDLE_MS, 0);

        searchBox = findViewById(R.id.search_box);
        emptyText = findViewById(R.id.empty_text);
        // The hint states the minimum number of characters needed before suggestions start;
        // runSearch shows the same text when the query is too short.
        emptyText.setText(getString(R.string.search_hint, prefs.manualMinChars()));

        ListView list = findViewById(R.id.results_list);
        adapter = new ResultsAdapter();
        list.setAdapter(adapter);
        // Tapping a row returns that product at once; position indexes results, which holds the
        // same rows the adapter shows.
        list.setOnItemClickListener((parent, view, position, id) ->
                returnProduct(results.get(position)));

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit restarts the idle timer and replaces any pending suggestion run, so a
                // search starts only after typing pauses for 350 ms.
                touchIdle();
                mainHandler.removeCallbacks(searchRunnable);
                mainHandler.postDelayed(searchRunnable, 350);
            }
        });
        searchBox.setOnEditorActionListener((view, actionId, event) -> {
            // The keyboard's search and done actions count as Enter, and so does a physical Enter
            // key, but only on key-down, so one press does not trigger two lookups.
            boolean isEnter = actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN);
            if (isEnter) {
                // Cancels the debounced suggestion so that it does not run alongside the exact
                // lookup for the same text.
                mainHandler.removeCallbacks(searchRunnable);
                lookupExact(searchBox.getText().toString().trim(), "manual");
                return true;
            }
            // Returning false leaves other editor actions to their default handling.
            return false;
        });
        searchBox.requestFocus();

        // Escáner físico: el código capturado se resuelve con búsqueda
        // exacta y se devuelve el producto, igual que el escaneo con cámara.
        intentScanner = new ScannerBridge(this, code ->
                mainHandler.post(() -> {
                    // The scanner callback is posted to the main thread because it touches views.
                    // Setting the text fires the TextWatcher, so the debounce that the watcher
                    // schedules is removed right afterwards.
                    searchBox.setText(code);
                    searchBox.setSelection(code.length());
                    mainHandler.removeCallbacks(searchRunnable);
                    lookupExact(code, "scan");
                }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner bridge is active only between onResume and onPause.
        intentScanner.resume();
        touchIdle();
    }

    @Override
    protected void onPause() {
        super.onPause();
        intentScanner.pause();
        // Stops the idle close while the screen is not in the foreground; onResume starts it
        // again.
        mainHandler.removeCallbacks(idleRunnable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere in the window, including on the list, restarts the idle timer before
        // normal dispatch.
        touchIdle();
        return super.dispatchTouchEvent(ev);
    }

    private void touchIdle() {
        mainHandler.removeCallbacks(idleRunnable);
        if (idleMs > 0) mainHandler.postDelayed(idleRunnable, Math.max(idleMs, 20000));
    }

    private void returnProduct(JSONObject product) {
        Intent result = new Intent();
        // The product goes back as JSON text under the "product" key, together with RESULT_OK.
        result.putExtra("product", product.toString());
        setResult(RESULT_OK, result);
        finish();
    }

    /** Búsqueda exacta (Enter o escáner). Si el servidor devuelve un producto, se devuelve directo. */
    private void lookupExact(String code, String findType) {
        // Empty input does nothing and leaves pendingQuery and the list unchanged.
        if (code.isEmpty()) return;
        // Marking this code as pending lets a later edit or search make this answer obsolete.
        pendingQuery = code;
        executor.execute(() -> {
            try {
                // Scanned codes go to the scan endpoint; other find types go to the generic
                // lookup, with the type passed along.
                JSONObject response = "scan".equals(findType)
                        ? ApiClient.lookupScan(prefs, code)
                        : ApiClient.lookup(prefs, code, findType);
                mainHandler.post(() -> {
                    if (!code.equals(pendingQuery)) return; // texto cambió en vuelo
                    // The response is handled in this order: a product is returned at once;
                    // otherwise partial results are shown; then a not_found flag shows the server
                    // message, or the local not-found text; anything else falls back to
                    // suggestions for the current text.
                    JSONObject product = response == null ? null : response.optJSONObject("product");
                    if (product != null) {
                        returnProduct(product);
                    } else {
                        // Coincidencias parciales en la respuesta de lookup
                        // → mostrarlas como sugerencias.
                        JSONArray partial = response == null ? null : response.optJSONArray("results");
                        if (partial != null && partial.length() > 0) {
                            showResults(toList(partial), code);
                        } else if (response != null && response.optBoolean("not_found", false)) {
                            results.clear();
                            adapter.notifyDataSetChanged();
                            emptyText.setText(response.optString("message",
                                    getString(R.string.not_found)));
                            emptyText.setVisibility(View.VISIBLE);
                        } else {
                            runSearch(); // sin datos útiles → sugerencias del texto actual
                        }
                    }
                });
            } catch (Exception e) {
                // Any exception, whether from the network or from parsing, only shows the retry
                // message; the list keeps its previous rows.
                mainHandler.post(() -> {
                    emptyText.setText(R.string.no_connection_retry);
                    emptyText.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Copies only the elements that are JSON objects and skips nulls and other values, so the
     * output can be shorter than the array.
     */
    private static List<JSONObject> toList(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) out.add(item);
        }
        return out;
    }

    /** Muestra resultados o el mensaje de vacío. */
    private void showResults(List<JSONObject> data, String query) {
        // Replaces every row. With no data, the empty text names the query that found nothing.
        results.clear();
        results.addAll(data);
        adapter.notifyDataSetChanged();
        if (data.isEmpty()) {
            emptyText.setText(getString(R.string.no_results, query));
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    // ── Sugerencias en vivo ────────────────────────────────────────

    private void runSearch() {
        // The text is read when the timer fires, not when it was set, so the latest edit decides
        // the query.
        String query = searchBox.getText().toString().trim();
        // Set before the length check, so a shortened query also makes any answer still in flight
        // obsolete.
        pendingQuery = query;
        // Below the configured minimum, for example 2 characters when the minimum is 3, the list
        // is cleared and the hint is shown without sending a request.
        if (query.length() < prefs.manualMinChars()) {
            results.clear();
            adapter.notifyDataSetChanged();
            emptyText.setText(getString(R.string.search_hint, prefs.manualMinChars()));
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject response = ApiClient.suggest(prefs, query);
                // Checked on the worker to avoid building the list, and again on the main thread,
                // because typing can change pendingQuery while the post waits.
                if (!query.equals(pendingQuery)) return; // texto cambió en vuelo
                List<JSONObject> found = new ArrayList<>();
                // A response without ok set to true counts as zero results, which shows the
                // no-results message.
                if (response != null && response.optBoolean("ok", false)) {
                    JSONArray array = response.optJSONArray("results");
                    if (array != null) found.addAll(toList(array));
                }
                mainHandler.post(() -> {
                    if (query.equals(pendingQuery)) showResults(found, query);
                });
            } catch (Exception e) {
                // sin red o error al pedir sugerencias
                mainHandler.post(() -> {
                    emptyText.setText(R.string.no_connection_retry);
                    emptyText.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued searches, the idle close and result posts already waiting, so they do not
        // touch the views after destruction; shutdownNow also interrupts the running request.
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    // ── Lista de resultados (nombre, precio, código + unidad + foto) ─

    private final class ResultsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, because rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field below is set on each call to overwrite the
            // values of the previous item.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_result, parent, false);
            }
            JSONObject item = results.get(position);
            TextView name = convertView.findViewById(R.id.item_name);
            TextView meta = convertView.findViewById(R.id.item_meta);
            TextView price = convertView.findViewById(R.id.item_price);
            ImageView thumb = convertView.findViewById(R.id.item_thumb);

            name.setText(item.optString("name", ""));
            // A missing price is shown as zero, formatted with the currency.
            price.setText(ApiClient.formatPrice(currency, item.optDouble("price", 0)));

            StringBuilder metaText = new StringBuilder();
            String code = item.optString("code", "");
            String unit = item.optString("unit", "");
            // The meta line joins code and unit with a middle dot, so code 7501 and unit KG give
            // "7501 · KG". With only one of them shown and present, no separator is added.
            if (showCode && !code.isEmpty()) metaText.append(code);
            if (showUom && !unit.isEmpty()) {
                if (metaText.length() > 0) metaText.append(" · ");
                metaText.append(unit);
            }
            meta.setText(metaText.toString());
            meta.setVisibility(metaText.length() > 0 ? View.VISIBLE : View.GONE);

            String image = item.optString("thumb_url", "");
            // The tag records which image the row wants now, so the callback's tag check ignores a
            // late load for a recycled row.
            thumb.setTag(image);
            Bitmap cached = images.cached(image, THUMB_PX, THUMB_PX);
            // Setting the cached bitmap, which may be null, removes an old image from a recycled
            // row before any load finishes.
            thumb.setImageBitmap(cached);
            if (cached == null && !image.isEmpty()) {
                // Only a cache miss with a non-empty path starts a load, which also receives the
                // saved server URL.
                images.load(prefs.serverUrl(), image, THUMB_PX, THUMB_PX, bitmap -> {
                    if (bitmap != null && image.equals(thumb.getTag())) {
                        thumb.setImageBitmap(bitmap);
                    }
                });
            }
            return convertView;
        }
    }
}
