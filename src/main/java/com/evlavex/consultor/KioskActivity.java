/*
 * Runs a full-screen kiosk that rotates ad images while idle and shows a product's name, price,
 * code, unit, description and image when a barcode arrives from key events or from the scanner
 * bridge. onResume checks that setup is complete, then startConnection runs a license check and
 * the init call on a two-thread executor, stores the returned config and sets ready. Main-handler
 * timers then re-read the config every five minutes, poll for config or product changes, and
 * return a shown product to the ads after an idle timeout. Scans go from handleScan to a
 * background lookup, then back to the main thread to pick and show a product. The ready flag and
 * kioskConfig are written on worker threads and read on the main thread; showBlocked and onPause
 * stop the timers, and onResume restarts them.
 */
package com.evlavex.consultor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class KioskActivity extends AppCompatActivity {

    /**
     * Request code for SearchActivity; onActivityResult only accepts a product from a result
     * carrying this code.
     */
    private static final int REQUEST_SEARCH = 1001;
    /** Ignore the same code within this window (avoids double readings). */
    private static final long SAME_CODE_DEBOUNCE_MS = 2500;
    /** Re-read the kiosk branding/config every 5 min while active. */
    private static final long CONFIG_REFRESH_MS = 5 * 60 * 1000;

    private AppPrefs prefs;
    private ImageLoader images;
    /**
     * Receives every key event from dispatchKeyEvent and calls handleScan when a code is complete;
     * it is cancelled in onPause.
     */
    private KeyScanBuffer keyScanner;
    /**
     * Its callback re-posts each code to mainHandler, so handleScan and the state it touches stay
     * on the main thread.
     */
    private ScannerBridge intentScanner;
    private ConnectionWatcher watcher;

    /**
     * All network calls (connect, refresh, polling, lookups) run on these two threads; their
     * results reach the views only through mainHandler posts.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Also serves as the timer for every Runnable below; each post is preceded by removeCallbacks
     * so at most one copy of each is pending.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Views
    private View adsLayer;
    private ImageView adImage;
    private TextView headerTitle;
    private TextView idleMessage;
    private View productLayer;
    private ImageView productImage;
    private TextView productName;
    private TextView productPrice;
    private TextView productCode;
    private TextView productDesc;
    private TextView statusText;
    private TextView toastText;
    private View blockedOverlay;
    private TextView blockedTitle;
    private TextView blockedMessage;
    private View searchButton;
    private View settingsButton;

    // State
    private volatile boolean ready = false;
    /**
     * True from scheduleRetry until the next startConnection; onNetworkBack reconnects only while
     * it is set, so a network-return event cannot start a second connection.
     */
    private boolean waitingRetry = false;
    /**
     * Consecutive polling IOExceptions; shortens the next poll delay and shows a status line from
     * two failures on. Reset by a successful poll or connection.
     */
    private int pollFailures = 0;
    /**
     * Null until the first successful init; every reader falls back to built-in defaults when it
     * is null.
     */
    private JSONObject kioskConfig;
    /**
     * Holds only ads with a non-empty image_url, rebuilt by applyConfig.
     */
    private final List<JSONObject> ads = new ArrayList<>();
    /**
     * Starts at -1 so the first nextAd advances to index 0.
     */
    private int adIndex = -1;
    /**
     * Id of the product on screen, 0 when none; polling asks about it, and late image or refresh
     * callbacks compare against it.
     */
    private int currentProductId = 0;
    /**
     * With lastCodeAt, remembers the last accepted scan for the debounce in handleScan.
     */
    private String lastCode = "";
    private long lastCodeAt = 0;
    /**
     * server_time of the latest response; while empty, pollUpdates makes no request and only
     * reschedules.
     */
    private String lastSync = "";

    /**
     * The Runnables are fixed objects so removeCallbacks cancels exactly the instance that was
     * posted; a new lambda per post could not be removed.
     */
    private final Runnable retryRunnable = this::startConnection;
    private final Runnable idleRunnable = this::showIdle;
    private final Runnable adRunnable = this::nextAd;
    private final Runnable refreshRunnable = this::refreshConfig;
    private final Runnable updatesRunnable = this::pollUpdates;
    private final Runnable hideToastRunnable = new Runnable() {
        @Override public void run() { toastText.setVisibility(View.GONE); }
    };

    /** Imagen del producto mostrada actualmente: evita borrarla al refrescar el mismo producto. */
    private String currentImageUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk);

        prefs = new AppPrefs(this);
        images = ImageLoader.get(this);

        adsLayer = findViewById(R.id.ads_layer);
        adImage = findViewById(R.id.ad_image);
        headerTitle = findViewById(R.id.kiosk_header);
        idleMessage = findViewById(R.id.kiosk_idle_message);
        productLayer = findViewById(R.id.kiosk_product_layer);
        productImage = findViewById(R.id.kiosk_product_image);
        productName = findViewById(R.id.kiosk_product_name);
        productPrice = findViewById(R.id.kiosk_product_price);
        productCode = findViewById(R.id.kiosk_product_code);
        productDesc = findViewById(R.id.kiosk_product_desc);
        statusText = findViewById(R.id.kiosk_status);
        toastText = findViewById(R.id.kiosk_toast);
        blockedOverlay = findViewById(R.id.blocked_overlay);
        blockedTitle = findViewById(R.id.blocked_title);
        blockedMessage = findViewById(R.id.blocked_message);
        searchButton = findViewById(R.id.kiosk_search_button);
        settingsButton = findViewById(R.id.kiosk_settings_button);

        // Settings open three ways: the blocked overlay's button, the settings button (hidden when
        // a PIN is set) and a long press on the header.
        findViewById(R.id.blocked_configure).setOnClickListener(v -> SettingsGate.open(this));
        settingsButton.setOnClickListener(v -> SettingsGate.open(this));
        headerTitle.setOnLongClickListener(v -> { SettingsGate.open(this); return true; });
        searchButton.setOnClickListener(v -> openSearch());

        // Key input is collected with mainHandler, and completed codes go straight to handleScan.
        keyScanner = new KeyScanBuffer(mainHandler, this::handleScan);
        intentScanner = new ScannerBridge(this, code -> mainHandler.post(() -> handleScan(code)));
        // Calls onNetworkBack when connectivity returns while started.
        watcher = new ConnectionWatcher(this, mainHandler, this::onNetworkBack);

        // Keep the screen on while in kiosk mode.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume because the hidden system bars may have been shown while away.
        applyImmersive();
        // With a PIN set, the button is hidden and the header long press remains the way into
        // settings.
        settingsButton.setVisibility(prefs.hasPin() ? View.GONE : View.VISIBLE);
        intentScanner.resume();
        watcher.start();
        AppUpdater.maybeCheck(this, true);

        // An unconfigured kiosk shows the welcome overlay and no connection; scanning a setup code
        // then goes through openSetup.
        if (!prefs.isComplete()) {
            showBlocked(getString(R.string.needs_setup_kiosk), true);
            return;
        }
        // Not ready covers first start, a connection still pending, a block and a lost connection;
        // startConnection schedules its own timers after success.
        if (!ready) {
            startConnection();
            return;
        }
        // Restore post-init state.
        hideBlocked();
        setStatus("");
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.postDelayed(refreshRunnable, CONFIG_REFRESH_MS);
        mainHandler.removeCallbacks(updatesRunnable);
        mainHandler.postDelayed(updatesRunnable, pollingIntervalMs());
        // A product still on screen gets a fresh idle timeout; otherwise showIdle restarts the ad
        // rotation from the first ad.
        if (productLayer.getVisibility() == View.VISIBLE) {
            mainHandler.removeCallbacks(idleRunnable);
            mainHandler.postDelayed(idleRunnable, idleTimeoutMs());
        } else {
            showIdle();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        intentScanner.pause();
        watcher.stop();
        keyScanner.cancel();
        // Cleared so a network-return event while paused does not reconnect; ready is left as it
        // was, so onResume either reconnects or just restarts timers.
        waitingRetry = false;
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.removeCallbacks(idleRunnable);
        mainHandler.removeCallbacks(adRunnable);
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.removeCallbacks(updatesRunnable);
        // Writes pending image cache data to disk while the kiosk is in the background.
        ImageLoader.flushDiskCache();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersive();
    }

    @SuppressWarnings("deprecation")
    private void applyImmersive() {
        // Sticky immersive mode hides status and navigation bars; a swipe shows them briefly and
        // they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    // ---- System keys ----

    @Override
    public void onBackPressed() {
        // Back dismisses the product back to the ads.
        if (productLayer.getVisibility() == View.VISIBLE) {
            // Back first closes a shown product and returns to the ads.
            showIdle();
        } else if (!prefs.hasPin() && !prefs.homeLauncher()) {
            // Leaving the kiosk is allowed only with no PIN and not in home-launcher mode;
            // otherwise back is consumed.
            super.onBackPressed();
        }
        // If gated or in launcher mode, swallow back.
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events claimed by the scan buffer never reach views or the system.
        if (keyScanner.onKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    // ---- Connection / initialization ----

    private void onNetworkBack() {
        // Acts only when waiting for a retry and setup is complete; if already connected, nothing
        // is done.
        if (ready || !waitingRetry || !prefs.isComplete()) return;
        showToast(getString(R.string.connection_restored));
        startConnection();
    }

    private void scheduleRetry() {
        // The delay is read before markLoss is recorded; the status shows it in whole seconds, so
        // 15000 ms shows 15.
        long delay = watcher.nextDelayMs();
        watcher.markLoss();
        waitingRetry = true;
        setStatus(getString(R.string.no_connection_retry_in, delay / 1000));
        // The retry is posted only while resumed, because a paused kiosk stays not ready and
        // onResume reconnects instead.
        mainHandler.removeCallbacks(retryRunnable);
        // A paused kiosk is not ready, so onResume reconnects instead.
        if (isResumedNow()) mainHandler.postDelayed(retryRunnable, delay);
    }

    private boolean isResumedNow() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    private void startConnection() {
        mainHandler.removeCallbacks(retryRunnable);
        waitingRetry = false;
        setStatus(getString(R.string.connecting));
        hideBlocked();
        // Cleared before the background work so polling, refresh, scans and search stop until init
        // succeeds.
        ready = false;

        executor.execute(() -> {
            // Licencia primero: si fue rechazada, se muestra el bloqueo.
            LicenseCheck.Outcome lic = LicenseCheck.onConnect(prefs);
            // A license check that could not reach the server is retried with backoff like any
            // network failure.
            if (lic.state == LicenseCheck.State.NETWORK) {
                mainHandler.post(this::scheduleRetry);
                return;
            }
            // A rejected license blocks the kiosk with its message and no retry is scheduled.
            if (lic.state == LicenseCheck.State.REJECTED) {
                mainHandler.post(() -> showBlocked(lic.result.friendlyMessage(), false));
                return;
            }
            try {
                JSONObject resp = ApiClient.init(prefs);
                // A missing or not-ok init response blocks the kiosk with the server's error text,
                // empty when there was no response; this case is not retried.
                if (resp == null || !resp.optBoolean("ok", false)) {
                    String error = resp == null ? "" : resp.optString("error", "");
                    mainHandler.post(() -> showBlocked(getString(R.string.kiosk_error, error), false));
                    return;
                }
                // The config is stored on the worker thread before ready is set, and applyConfig
                // runs only after the post reaches the main thread.
                kioskConfig = resp.optJSONObject("config");
                updateLastSync(resp);
                ready = true;
                mainHandler.post(() -> {
                    // Success resets both the reconnect backoff and the polling failure count.
                    watcher.reset();
                    pollFailures = 0;
                    applyConfig();
                    setStatus("");
                    if (productLayer.getVisibility() == View.VISIBLE) {
                        mainHandler.removeCallbacks(idleRunnable);
                        mainHandler.postDelayed(idleRunnable, idleTimeoutMs());
                    } else {
                        showIdle();
                    }
                    // A kiosk paused meanwhile gets its timers from onResume.
                    if (!isResumedNow()) return;
                    // Timers start only while resumed; a kiosk paused during init gets them from
                    // onResume.
                    mainHandler.removeCallbacks(refreshRunnable);
                    mainHandler.postDelayed(refreshRunnable, CONFIG_REFRESH_MS);
                    mainHandler.removeCallbacks(updatesRunnable);
                    mainHandler.postDelayed(updatesRunnable, pollingIntervalMs());
                });
            } catch (ApiClient.EndpointMissingException e) {
                // A missing kiosk endpoint on the server is treated as permanent and blocks; every
                // other exception below leads to a retry.
                mainHandler.post(() -> showBlocked(getString(R.string.kiosk_module_missing), false));
            } catch (Exception e) {
                // Network / timeout / server error: retry with backoff.
                mainHandler.post(this::scheduleRetry);
            }
        });
    }

    private void refreshConfig() {
        // Skipped while not connected; a blocked or reconnecting kiosk does not refresh.
        if (!ready) return;
        executor.execute(() -> {
            // May return null; only a REJECTED outcome blocks, any other result continues to the
            // config fetch.
            LicenseCheck.Outcome lic = LicenseCheck.periodic(prefs);
            if (lic != null && lic.state == LicenseCheck.State.REJECTED) {
                mainHandler.post(() -> showBlocked(lic.result.friendlyMessage(), false));
                return;
            }
            try {
                JSONObject resp = ApiClient.init(prefs);
                // A failed or not-ok response keeps the previous config and ads.
                if (resp != null && resp.optBoolean("ok", false)) {
                    kioskConfig = resp.optJSONObject("config");
                    mainHandler.post(this::applyConfig);
                }
            } catch (Exception ignored) { /* keep the previous config */ }
            // The refresh reschedules itself even when it fails, keeping the previous config. It
            // is not rescheduled if blocked first, nor once the kiosk is paused; onResume restarts it.
            mainHandler.post(() -> {
                mainHandler.removeCallbacks(refreshRunnable);
                if (isResumedNow()) mainHandler.postDelayed(refreshRunnable, CONFIG_REFRESH_MS);
            });
        });
    }

    private void applyConfig() {
        // Without a config the header, messages, search button and ads keep their current values.
        if (kioskConfig == null) return;
        headerTitle.setText(kioskConfig.optString("header_title", getString(R.string.app_name)));
        idleMessage.setText(kioskConfig.optString("idle_message", ""));
        applyResponsiveFonts();
        searchButton.setVisibility(kioskConfig.optBoolean("allow_manual_search", true) ? View.VISIBLE : View.GONE);
        // Stored in prefs, where the manual search screen can read it; defaults to 2 characters.
        prefs.setManualMinChars(kioskConfig.optInt("manual_min_chars", 2));

        // adIndex is not reset, so the modulo in nextAd copes with a shorter list: index 4 with 3
        // ads next shows (4+1)%3 = 2.
        ads.clear();
        JSONArray adsArr = kioskConfig.optJSONArray("ads");
        if (adsArr != null) {
            for (int i = 0; i < adsArr.length(); i++) {
                JSONObject ad = adsArr.optJSONObject(i);
                if (ad != null && !ad.optString("image_url", "").isEmpty()) ads.add(ad);
            }
        }
    }

    private void applyResponsiveFonts() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float width = dm.widthPixels;
        float density = dm.density;
        float nameScale = 1f;
        float priceScale = 1f;
        if (kioskConfig != null) {
            // Config scales are percentages clamped to 60..260: 300 becomes 2.6, 50 becomes 0.6,
            // missing becomes 1.0.
            nameScale = Math.max(60, Math.min(kioskConfig.optInt("product_name_font_scale", 100), 260)) / 100f;
            priceScale = Math.max(60, Math.min(kioskConfig.optInt("product_price_font_scale", 100), 260)) / 100f;
        }

        // Each size is a share of screen width clamped between dp limits. At 1920 px wide and
        // density 2, the name is max(52, min(96, 192)) = 96 px and the price max(76, min(144,
        // 264)) = 144 px, before scaling.
        float name = Math.max(26f * density, Math.min(width * 0.050f, 96f * density)) * nameScale;
        float price = Math.max(38f * density, Math.min(width * 0.075f, 132f * density)) * priceScale;
        float code = Math.max(14f * density, Math.min(width * 0.018f, 22f * density));
        float desc = Math.max(13f * density, Math.min(width * 0.016f, 20f * density));

        productName.setTextSize(TypedValue.COMPLEX_UNIT_PX, name);
        productPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, price);
        productCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, code);
        productDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, desc);
    }

    private int idleTimeoutMs() {
        // At least 10 seconds; 45 seconds when there is no config or no value, giving 45000 ms.
        int s = kioskConfig != null ? Math.max(10, kioskConfig.optInt("idle_timeout_seconds", 45)) : 45;
        return s * 1000;
    }

    private long pollingIntervalMs() {
        int s = kioskConfig != null
                ? Math.max(10, kioskConfig.optInt("polling_interval_seconds", 25))
                : 25;
        // The result is always 60 to 180 seconds, so every configured value up to 60 gives 60000
        // ms: 25 gives 60000, 120 gives 120000, 600 gives 180000.
        return Math.max(60000L, Math.min(s * 1000L, 180000L));
    }

    private void updateLastSync(JSONObject resp) {
        String value = resp == null ? "" : resp.optString("server_time", "");
        // An empty or missing server_time keeps the previous sync point.
        if (!value.isEmpty()) lastSync = value;
    }

    private void pollUpdates() {
        if (!ready) return;
        // Captured on the main thread; 0 tells the server that no product is on screen, so product
        // changes are not checked.
        final int activeId = productLayer.getVisibility() == View.VISIBLE ? currentProductId : 0;
        final String since = lastSync;
        executor.execute(() -> {
            long delay = pollingIntervalMs();
            try {
                if (!since.isEmpty()) {
                    JSONObject resp = ApiClient.updates(prefs, since, activeId);
                    // Any response that arrives counts as reachable, even one that is not ok, and
                    // clears the failure state.
                    mainHandler.post(this::markPollOk);
                    if (resp != null && resp.optBoolean("ok", false)) {
                        updateLastSync(resp);
                        // A changed config is fetched again through the full init call rather than
                        // taken from this response.
                        if (resp.optBoolean("config_changed", false)) {
                            JSONObject fresh = ApiClient.init(prefs);
                            if (fresh != null && fresh.optBoolean("ok", false)) {
                                kioskConfig = fresh.optJSONObject("config");
                                mainHandler.post(this::applyConfig);
                            }
                        }
                        // A product refetch is made only for the product shown when the poll
                        // started.
                        if (activeId > 0 && resp.optBoolean("product_changed", false)) {
                            JSONObject product = ApiClient.product(prefs, activeId);
                            if (product != null && product.optBoolean("ok", false)) {
                                JSONObject payload = product.optJSONObject("product");
                                if (payload != null) {
                                    mainHandler.post(() -> {
                                        // Applied only if that same product is still on screen; a
                                        // scan or idle return during the request makes the result
                                        // stale.
                                        if (currentProductId == activeId && productLayer.getVisibility() == View.VISIBLE) {
                                            fillProduct(payload);
                                        }
                                    });
                                }
                            } else {
                                // A refetch that is missing or not ok is treated as the product
                                // being gone, and the screen returns to the ads.
                                mainHandler.post(() -> {
                                    if (currentProductId == activeId && productLayer.getVisibility() == View.VISIBLE) {
                                        showIdle();
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Network failures retry sooner, 15 s per prior failure up to 60 s, never later
                // than the interval: with a 60 s interval, failure counts 0, 1, 3 give 15000,
                // 30000 and 60000 ms. pollFailures is read here before markPollFailed increments
                // it.
                delay = Math.min(delay, Math.min(4, pollFailures + 1) * 15000L);
                mainHandler.post(this::markPollFailed);
            } catch (Exception ignored) {
                // Un payload atípico no debe detener la sincronización automática.
            } finally {
                // The next poll is always rescheduled from the main thread, even after an error,
                // and only while still ready and resumed. A blocked, paused or destroyed kiosk
                // therefore stops polling; onResume restarts it.
                long nextDelay = delay;
                mainHandler.post(() -> {
                    mainHandler.removeCallbacks(updatesRunnable);
                    if (ready && isResumedNow()) mainHandler.postDelayed(updatesRunnable, nextDelay);
                });
            }
        });
    }

    private void markPollOk() {
        // Only a recovery after failures clears the status and shows the restored toast, so normal
        // polls stay silent.
        if (pollFailures > 0) {
            pollFailures = 0;
            setStatus("");
            showToast(getString(R.string.connection_restored));
        }
    }

    private void markPollFailed() {
        pollFailures++;
        watcher.markLoss();
        // One failure is tolerated silently; the status line appears from the second consecutive
        // one.
        if (pollFailures >= 2) setStatus(getString(R.string.no_connection_retry));
    }

    // ---- Idle / product display ----

    private void showIdle() {
        // Resets the product id and ad index so rotation restarts at the first ad and polling
        // stops asking about the old product.
        mainHandler.removeCallbacks(idleRunnable);
        productLayer.setVisibility(View.GONE);
        adsLayer.setVisibility(View.VISIBLE);
        idleMessage.setVisibility(View.VISIBLE);
        currentProductId = 0;
        adIndex = -1;
        nextAd();
    }

    private int screenW() { return getResources().getDisplayMetrics().widthPixels; }
    private int screenH() { return getResources().getDisplayMetrics().heightPixels; }

    /** Fallos seguidos en todos los anuncios ⇒ fondo degradado y reintento a los 30 s. */
    private int adFailStreak = 0;

    private void nextAd() {
        // Every call cancels the pending advance, so only one rotation chain runs.
        mainHandler.removeCallbacks(adRunnable);
        // Rotation stops while a product is shown; showIdle starts it again.
        if (adsLayer.getVisibility() != View.VISIBLE) return;
        // With no usable ads the gradient is shown and no timer is set; the next showIdle or a
        // later config is what restarts rotation.
        if (ads.isEmpty()) { showAdFallback(); return; }

        adIndex = (adIndex + 1) % ads.size();
        final JSONObject ad = ads.get(adIndex);
        final String rawUrl = ad.optString("image_url", "");
        final String fit = ad.optString("fit", "cover");
        // At least 3 seconds; a missing duration gives 8, so 8000 ms.
        final long duration = Math.max(3, ad.optInt("duration", 8)) * 1000L;
        final String server = prefs.serverUrl();
        // Screen size is read on the main thread and passed so images are decoded at display
        // scale.
        final int w = screenW(), h = screenH();

        images.load(server, rawUrl, w, h, bitmap -> {
            // Checked again because a product may have been shown while the image was loading.
            if (adsLayer.getVisibility() != View.VISIBLE) return;
            if (bitmap != null) {
                adFailStreak = 0;
                setAdBitmap(bitmap, fit);
                mainHandler.postDelayed(adRunnable, duration);
                // Precarga del siguiente anuncio (escala real) para la transición.
                if (ads.size() > 1) {
                    // The prefetch is for the ad that the next advance will pick.
                    JSONObject next = ads.get((adIndex + 1) % ads.size());
                    images.prefetch(server, next.optString("image_url", ""), w, h);
                }
            } else if (++adFailStreak < ads.size()) {
                mainHandler.postDelayed(adRunnable, 400);
            } else {
                adFailStreak = 0;
                showAdFallback();
                mainHandler.postDelayed(adRunnable, 30_000);
            }
        });
    }

    /** Fondo degradado del kiosk cuando no hay anuncios válidos. */
    private void showAdFallback() {
        // Clears the image and shows the gradient at full opacity, in case a fade had left it
        // transparent.
        adImage.setImageDrawable(null);
        adImage.setBackgroundResource(R.drawable.gradient_idle);
        adImage.setAlpha(1f);
    }

    private void setAdBitmap(Bitmap bitmap, String fit) {
        // Removes the fallback gradient so it does not show behind a contained image.
        adImage.setBackground(null);
        // Only "contain" letterboxes the image; any other or missing fit fills and crops the
        // screen.
        adImage.setScaleType("contain".equals(fit) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        // A running fade is cancelled so a quick advance cannot leave two fades fighting over
        // alpha.
        adImage.animate().cancel();
        // Fades out over 300 ms, swaps the bitmap while invisible, then fades in over 350 ms.
        adImage.animate().alpha(0f).setDuration(300).withEndAction(() -> {
            adImage.setImageBitmap(bitmap);
            adImage.animate().alpha(1f).setDuration(350).start();
        }).start();
    }

    // ---- Scanning ----

    private void handleScan(String code) {
        if (code == null) return;
        code = code.trim();
        if (code.isEmpty()) return;

        long now = System.currentTimeMillis();
        // The same code within 2.5 s is dropped: scans at 1000 and 3000 ms are 2000 ms apart and
        // the second is ignored; a different code passes at once.
        if (code.equals(lastCode) && now - lastCodeAt < SAME_CODE_DEBOUNCE_MS) return;
        // Recorded before the setup and ready checks, so a refused code is also debounced.
        lastCode = code;
        lastCodeAt = now;

        // Before setup, any scanned code is treated as a setup code.
        if (!prefs.isComplete()) {
            openSetup(code);
            return;
        }
        if (!ready) {
            showToast(getString(R.string.not_connected_yet));
            return;
        }

        final String scanned = code;
        executor.execute(() -> {
            try {
                // Runs on the worker thread; updateLastSync also accepts a null response.
                JSONObject resp = ApiClient.lookupScan(prefs, scanned);
                updateLastSync(resp);
                mainHandler.post(() -> handleLookupResult(resp, scanned));
            } catch (Exception e) {
                mainHandler.post(() -> {
                    showToast(getString(R.string.no_connection_retry));
                    // A failed lookup while connected drops to not ready and starts the retry
                    // cycle; the ready check stops a second failure from scheduling another retry.
                    if (ready) { ready = false; scheduleRetry(); }
                });
            }
        });
    }

    private void openSetup(String code) {
        // Codes that do not parse as setup data get a toast and open nothing.
        if (ApiClient.parseSetup(code) == null) {
            showToast(getString(R.string.setup_invalid));
            return;
        }
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra(SettingsActivity.EXTRA_SETUP, code);
        intent.putExtra(SettingsActivity.EXTRA_MODE, "kiosk");
        intent.putExtra(SettingsActivity.EXTRA_AUTO_SAVE, true);
        // The settings screen gets the raw code, kiosk mode and automatic saving.
        startActivity(intent);
    }

    private void openSearch() {
        // Search needs a connection; taps while not ready do nothing.
        if (!ready) return;
        Intent intent = new Intent(this, SearchActivity.class);
        if (kioskConfig != null) {
            JSONObject currency = kioskConfig.optJSONObject("currency");
            if (currency != null) intent.putExtra(SearchActivity.EXTRA_CURRENCY, currency.toString());
            intent.putExtra(SearchActivity.EXTRA_SHOW_CODE, kioskConfig.optBoolean("show_code", true));
            intent.putExtra(SearchActivity.EXTRA_SHOW_UOM, kioskConfig.optBoolean("show_uom", true));
        }
        // The search screen gets the kiosk's idle timeout so it can time out on the same schedule.
        intent.putExtra(SearchActivity.EXTRA_IDLE_MS, (long) idleTimeoutMs());
        // A chosen product comes back as JSON in onActivityResult.
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    private void handleLookupResult(JSONObject resp, String scanned) {
        // Response cases are tried in order: a single product, an explicit not_found, a results
        // list, and otherwise a no-results toast naming the code.
        if (resp == null || !resp.optBoolean("ok", false)) {
            showToast(getString(R.string.server_error));
            return;
        }
        JSONObject product = resp.optJSONObject("product");
        if (product != null) {
            showProduct(product);
            return;
        }
        if (resp.optBoolean("not_found", false)) {
            showToast(resp.optString("message", getString(R.string.not_found)));
            return;
        }
        // Several matches: open the first result.
        JSONArray results = resp.optJSONArray("results");
        if (results != null && results.length() > 0) {
            // With several matches the first result is shown.
            showProduct(results.optJSONObject(0));
        } else {
            showToast(getString(R.string.no_results, scanned));
        }
    }

    // ---- Product display ----

    private void showProduct(JSONObject product) {
        // Cancels the ad rotation and idle timer before swapping layers, then starts one fresh
        // idle timeout.
        if (product == null) return;
        mainHandler.removeCallbacks(adRunnable);
        mainHandler.removeCallbacks(idleRunnable);
        adsLayer.setVisibility(View.GONE);
        productLayer.setVisibility(View.VISIBLE);
        fillProduct(product);
        mainHandler.postDelayed(idleRunnable, idleTimeoutMs());
    }

    private void fillProduct(JSONObject product) {
        // Also used by polling to refresh the product already on screen; the id it stores is what
        // later callbacks compare against.
        currentProductId = product.optInt("id", 0);
        JSONObject currency = kioskConfig == null ? null : kioskConfig.optJSONObject("currency");

        productName.setText(product.optString("name", ""));
        productPrice.setText(ApiClient.formatPrice(currency, product.optDouble("price", 0)));

        // Without a config, code, unit and description are all shown.
        boolean showCode = kioskConfig == null || kioskConfig.optBoolean("show_code", true);
        boolean showUom = kioskConfig == null || kioskConfig.optBoolean("show_uom", true);
        boolean showDesc = kioskConfig == null || kioskConfig.optBoolean("show_description", true);

        StringBuilder codeLine = new StringBuilder();
        String code = product.optString("code", "");
        String unit = product.optString("unit", "");
        if (showCode && !code.isEmpty()) codeLine.append(getString(R.string.code_label, code));
        if (showUom && !unit.isEmpty()) {
            // Code and unit share one line separated by three spaces; the line is hidden when
            // neither is shown.
            if (codeLine.length() > 0) codeLine.append("   ");
            codeLine.append(getString(R.string.unit_label, unit));
        }
        productCode.setText(codeLine.toString());
        productCode.setVisibility(codeLine.length() > 0 ? View.VISIBLE : View.GONE);

        String desc = showDesc ? product.optString("description", "") : "";
        productDesc.setText(desc);
        productDesc.setVisibility(desc.isEmpty() ? View.GONE : View.VISIBLE);

        // Imagen: la caché devuelve el bitmap en el momento y en el tamaño de
        // pantalla; si no está, se carga y se muestra sin transición.
        String url = product.optString("image_url", "");
        Bitmap cached = images.cached(url, screenW(), screenH());
        // A cached bitmap is shown at once; with no cache and a new URL the old image is cleared;
        // with no cache and the same URL the current image stays, so a refresh does not blank it.
        if (cached != null || !url.equals(currentImageUrl)) {
            productImage.setImageBitmap(cached);
        }
        currentImageUrl = url;
        // An uncached image loads in the background and is applied only if the same product and
        // URL are still current.
        if (cached == null && !url.isEmpty()) {
            final int productId = currentProductId;
            images.load(prefs.serverUrl(), url, screenW(), screenH(), bitmap -> {
                if (bitmap != null && productId == currentProductId && url.equals(currentImageUrl)) {
                    productImage.setImageBitmap(bitmap);
                }
            });
        }
    }

    // ---- UI helpers ----

    private void setStatus(String text) {
        statusText.setText(text);
        // An empty text hides the status line.
        statusText.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showToast(String text) {
        toastText.setText(text);
        toastText.setVisibility(View.VISIBLE);
        mainHandler.removeCallbacks(hideToastRunnable);
        // Each new toast restarts the 3.5 s hide timer, so the last message gets its full time.
        mainHandler.postDelayed(hideToastRunnable, 3500);
    }

    private void showBlocked(String message, boolean isWelcome) {
        // Blocking stops polling and config refresh by clearing ready and their timers; the ad
        // rotation and idle timer keep running behind the overlay.
        ready = false;
        mainHandler.removeCallbacks(updatesRunnable);
        mainHandler.removeCallbacks(refreshRunnable);
        blockedTitle.setText(getString(isWelcome ? R.string.welcome_title : R.string.unauthorized_title));
        blockedMessage.setText(message);
        blockedOverlay.setVisibility(View.VISIBLE);
    }

    private void hideBlocked() {
        blockedOverlay.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK && data != null) {
            String productJson = data.getStringExtra("product");
            if (productJson != null) {
                // A result whose JSON does not parse is ignored and the kiosk stays as it was.
                try { showProduct(new JSONObject(productJson)); } catch (Exception ignored) { }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts running background work; any rescheduling that still gets posted is skipped,
        // because isResumedNow is false after destroy.
        executor.shutdownNow();
    }
}
