/*
 * Edits and saves the device's connection settings: server address, kiosk token, device mode, PIN,
 * screen and scanner options, and whether the app offers itself as home screen. Setup text from a
 * QR scan or an intent extra fills the form. runTest checks the form on a worker thread by
 * resolving the server, validating the license and asking the init endpoint to accept a token. A
 * passing test stores the base, the token and a url|token signature, and Save reuses that test
 * only while the form still matches it; otherwise Save tests again and, if the test fails, offers
 * to save untested. finishSave writes everything to AppPrefs, toggles the home alias, restarts the
 * launcher task and closes the screen.
 */
package com.evlavex.consultor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Ajustes de conexión del dispositivo.
 *
 * Antes de guardar se prueba que el servidor responda y que el módulo de
 * Kiosko acepte el token; si la prueba falla al guardar, se ofrece guardar
 * de todos modos.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Setup text extra, which setUp applies and then tests.
     */
    public static final String EXTRA_SETUP = "setup_code";
    /**
     * When true, a passing test of the setup text saves at once, but only on a device that was not
     * configured before.
     */
    public static final String EXTRA_AUTO_SAVE = "auto_save";
    /**
     * Suggested mode, used only while no device mode has been saved.
     */
    public static final String EXTRA_MODE = "setup_mode";

    /**
     * Activity alias that applyHomeAlias enables or disables.
     */
    private static final String HOME_ALIAS =
            "com.evlavex.consultor.HomeAlias";

    /**
     * Single worker for test runs; the testing flag lets only one test start at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppPrefs prefs;
    private EditText urlBox;
    private EditText kioskBox;
    private EditText pinBox;
    private SwitchCompat pinSwitch;
    private SwitchCompat keepScreenSwitch;
    private SwitchCompat homeSwitch;
    private View homeSection;
    private RadioButton modePhone;
    private RadioButton modeKiosk;
    private EditText scannerActionBox;
    private EditText scannerExtraBox;
    private SwitchCompat scannerAutoSwitch;
    private TextView testResult;
    private Button testButton;
    private Button saveButton;
    private ActivityResultLauncher<ScanOptions> qrLauncher;

    /**
     * Read once in onCreate, before any save. It decides whether setup text may auto-save and
     * whether the saved token is shown.
     */
    private boolean wasConfigured;
    private boolean testing = false;
    /**
     * Set only after a successful test: the form's url|token signature, plus the resolved base and
     * the accepted token that onSave reuses.
     */
    private String testedSignature;
    private String testedBase;
    private String testedToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPrefs(this);
        wasConfigured = prefs.isComplete();
        // Registered before the PIN gate can return, because activity result launchers must be
        // registered before the activity starts. The urlBox check drops a result that arrives
        // while the form is not built.
        qrLauncher = registerForActivityResult(new ScanContract(), result -> {
            if (result == null || result.getContents() == null || urlBox == null) return;
            if (applySetupText(result.getContents())) {
                // A scanned code on an unconfigured device saves automatically once its test
                // passes.
                runTest(!wasConfigured);
            }
        });
        // With a PIN set and consumeUnlock returning false, a blank view is shown and the form is
        // built only when SettingsGate calls setUp; its other callback closes the screen.
        if (prefs.hasPin() && !SettingsGate.consumeUnlock()) {
            setContentView(new View(this));
            SettingsGate.ask(this, this::setUp, this::finish);
            return;
        }
        setUp();
    }

    private void setUp() {
        setContentView(R.layout.activity_settings);
        urlBox = findViewById(R.id.setting_url);
        kioskBox = findViewById(R.id.setting_kiosk);
        keepScreenSwitch = findViewById(R.id.setting_keep_screen);
        homeSwitch = findViewById(R.id.setting_home);
        homeSection = findViewById(R.id.home_section);
        pinSwitch = findViewById(R.id.setting_pin_enabled);
        pinBox = findViewById(R.id.setting_pin);
        scannerAutoSwitch = findViewById(R.id.setting_scanner_auto);
        scannerActionBox = findViewById(R.id.setting_scanner_action);
        scannerExtraBox = findViewById(R.id.setting_scanner_extra);
        testResult = findViewById(R.id.test_result);
        testButton = findViewById(R.id.test_button);
        saveButton = findViewById(R.id.save_button);
        Button scanSetupButton = findViewById(R.id.scan_setup_button);
        modePhone = findViewById(R.id.mode_option_phone);
        modeKiosk = findViewById(R.id.mode_option_kiosk);

        urlBox.setText(prefs.serverUrl());
        String savedKioskToken = prefs.kioskToken();
        // The token box stays empty on a first setup, or when the saved token is the AUTO_KIOSK
        // marker, so the marker never appears as typed text.
        kioskBox.setText(!wasConfigured || AppPrefs.AUTO_KIOSK.equals(savedKioskToken)
                ? "" : savedKioskToken);
        keepScreenSwitch.setChecked(prefs.keepScreenOn());
        homeSwitch.setChecked(prefs.homeLauncher());
        // Kiosk mode is preselected if it is saved, or if no mode is saved and the intent asks for
        // kiosk; every other case falls back to phone.
        if (prefs.isKiosk() || (prefs.deviceMode().isEmpty()
                && "kiosk".equals(getIntent().getStringExtra(EXTRA_MODE)))) {
            modeKiosk.setChecked(true);
        } else {
            modePhone.setChecked(true);
        }
        ((RadioGroup) findViewById(R.id.setting_mode))
                .setOnCheckedChangeListener((group, checkedId) -> refreshHomeSection());
        refreshHomeSection();

        boolean hasPin = prefs.hasPin();
        pinSwitch.setChecked(hasPin);
        // With a PIN already saved the box may stay empty, and finishSave treats that as keeping
        // the PIN.
        pinBox.setHint(hasPin ? R.string.pin_hint_keep : R.string.pin_hint);
        pinBox.setEnabled(hasPin);
        pinSwitch.setOnCheckedChangeListener((button, enabled) -> pinBox.setEnabled(enabled));

        scannerAutoSwitch.setChecked(prefs.scannerAuto());
        scannerActionBox.setText(prefs.scannerAction());
        scannerExtraBox.setText(prefs.scannerExtra());

        boolean hasCamera = getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        // QR setup is offered only on devices that report a camera.
        scanSetupButton.setVisibility(hasCamera ? View.VISIBLE : View.GONE);
        scanSetupButton.setOnClickListener(v -> {
            ScanOptions options = new ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(getString(R.string.scan_setup_prompt))
                    .setBeepEnabled(true)
                    .setOrientationLocked(false);
            qrLauncher.launch(options);
        });
        testButton.setOnClickListener(v -> runTest(false));
        saveButton.setOnClickListener(v -> onSave());
        findViewById(R.id.update_button).setOnClickListener(v ->
                AppUpdater.checkNow(this));

        String setupText = getIntent().getStringExtra(EXTRA_SETUP);
        // Setup text from the intent fills the form and is tested at once; it auto-saves only if
        // the caller asked for that and the device was not configured.
        if (setupText != null && applySetupText(setupText)) {
            runTest(getIntent().getBooleanExtra(EXTRA_AUTO_SAVE, false) && !wasConfigured);
        }
    }

    private void refreshHomeSection() {
        homeSection.setVisibility(modeKiosk.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false, after a toast, when the text cannot be parsed. On success it overwrites the
     * server box, sets the token only if the code carries one, and changes the mode only for kiosk
     * or phone.
     */
    private boolean applySetupText(String setupText) {
        ApiClient.SetupCode setup = ApiClient.parseSetup(setupText);
        if (setup == null) {
            Toast.makeText(this, R.string.setup_invalid, Toast.LENGTH_LONG).show();
            return false;
        }
        urlBox.setText(setup.server);
        if (setup.token != null) kioskBox.setText(setup.token);
        if ("kiosk".equals(setup.mode)) modeKiosk.setChecked(true);
        else if ("phone".equals(setup.mode)) modePhone.setChecked(true);
        showResult(getString(R.string.setup_read, setup.server), R.color.text_muted);
        return true;
    }

    /**
     * A server box of srv and a token box of abc give "srv|abc"; editing either box after a test
     * changes the signature and makes Save test again.
     */
    private String signature() {
        return urlBox.getText().toString().trim()
                + "|" + kioskBox.getText().toString().trim();
    }

    private void showResult(String message, int colorRes) {
        testResult.setTextColor(ContextCompat.getColor(this, colorRes));
        testResult.setText(message);
    }

    /**
     * The flag and the disabled buttons together stop a second test or save while one is running.
     */
    private void setBusy(boolean busy) {
        testing = busy;
        testButton.setEnabled(!busy);
        saveButton.setEnabled(!busy);
    }

    private void runTest(boolean autoSave) {
        if (testing) return;
        String rawUrl = urlBox.getText().toString().trim();
        if (rawUrl.isEmpty()) {
            showResult(getString(R.string.test_fail, getString(R.string.server_empty)),
                    R.color.error);
            return;
        }
        // The server box goes through the setup parser too, so a full setup code typed there is
        // accepted, and its token fills an empty token box.
        ApiClient.SetupCode setup = ApiClient.parseSetup(rawUrl);
        if (setup == null) {
            showResult(getString(R.string.test_fail,
                    getString(R.string.server_invalid, rawUrl)), R.color.error);
            return;
        }

        String entered = kioskBox.getText().toString().trim();
        if (entered.isEmpty() && setup.token != null) {
            entered = setup.token;
            kioskBox.setText(entered);
        }
        // An empty token becomes null, which makes the candidate search below try default tokens.
        final String enteredToken = entered.isEmpty() ? null : entered;

        setBusy(true);
        showResult(getString(R.string.finding_server), R.color.text_muted);
        executor.execute(() -> {
            String base;
            try {
                // Resolution may rewrite the address. The post below writes it back to the box
                // before the success post runs, so testedSignature is built from the resolved
                // address.
                base = ApiClient.resolveServer(setup.server);
            } catch (IOException e) {
                fail(getString(R.string.server_unreachable, setup.server), autoSave);
                return;
            }
            mainHandler.post(() -> {
                urlBox.setText(base);
                showResult(getString(R.string.testing), R.color.text_muted);
            });

            // The license is checked against the resolved base; an unauthorized result ends the
            // test with its technical message.
            ApiClient.LicenseResult license =
                    ApiClient.validateLicense(prefs, base);
            if (!license.authorized) {
                fail(license.technicalMessage(), autoSave);
                return;
            }

            // A typed token is tried alone. Without one, "main" is tried first and then no token,
            // and the first answer with ok set to true is kept; if acceptance comes with no token,
            // it is stored as the AUTO_KIOSK marker.
            List<String> candidates = new ArrayList<>();
            if (enteredToken != null) {
                candidates.add(enteredToken);
            } else {
                candidates.add("main");
                candidates.add(null);
            }

            String acceptedToken = null;
            String acceptedName = "";
            boolean accepted = false;
            try {
                for (String candidate : candidates) {
                    JSONObject response = ApiClient.init(base, candidate);
                    // A null or not-ok response moves on to the next candidate instead of failing.
                    if (response == null || !response.optBoolean("ok", false)) continue;
                    JSONObject config = response.optJSONObject("config");
                    acceptedName = config == null ? "" : config.optString("name", "");
                    acceptedToken = candidate == null ? AppPrefs.AUTO_KIOSK : candidate;
                    accepted = true;
                    break;
                }
            } catch (ApiClient.EndpointMissingException e) {
                fail(getString(R.string.kiosk_module_missing), autoSave);
                return;
            } catch (Exception e) {
                fail(getString(R.string.no_connection), autoSave);
                return;
            }

            // When no candidate is accepted, the message names the typed token or, if none was
            // typed, reports the default tokens as invalid.
            if (!accepted) {
                fail(enteredToken == null
                        ? getString(R.string.kiosk_token_invalid)
                        : getString(R.string.kiosk_not_found, enteredToken), autoSave);
                return;
            }

            String finalToken = acceptedToken;
            String finalName = acceptedName;
            mainHandler.post(() -> {
                setBusy(false);
                // The marker is shown as an empty box, as setUp does, so the signature taken next
                // matches the box text that Save will compare.
                kioskBox.setText(AppPrefs.AUTO_KIOSK.equals(finalToken) ? "" : finalToken);
                testedBase = base;
                testedToken = finalToken;
                testedSignature = signature();
                showResult(getString(R.string.test_ok, finalName), R.color.success);
                // Auto-save passes true, so the license is marked valid without another check.
                if (autoSave) finishSave(base, finalToken, true);
            });
        });
    }

    /**
     * Can be called from the worker, because all UI work is posted. The save-anyway dialog appears
     * only when offerSave, the test's autoSave flag, is true.
     */
    private void fail(String message, boolean offerSave) {
        mainHandler.post(() -> {
            setBusy(false);
            showResult(getString(R.string.test_fail, message), R.color.error);
            if (!offerSave) return;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.save_anyway_title)
                    .setMessage(getString(R.string.save_anyway_message, message))
                    .setPositiveButton(R.string.save_anyway,
                            (dialog, which) -> saveUntested())
                    .setNegativeButton(R.string.review, null)
                    .show();
        });
    }

    private void onSave() {
        if (testing) return;
        // Save reuses a test only while the url and token boxes still match its signature;
        // otherwise it tests with auto-save, so a failure offers an untested save.
        if (testedSignature != null && testedSignature.equals(signature())) {
            finishSave(testedBase, testedToken, true);
        } else {
            runTest(true);
        }
    }

    private void saveUntested() {
        String raw = urlBox.getText().toString().trim();
        ApiClient.SetupCode setup = ApiClient.parseSetup(raw);
        // An untested save uses the normalized parsed server, or the raw text if it does not
        // parse, and takes the token from the box or the setup code. The license is not marked
        // valid.
        String base = setup == null ? raw : ApiClient.normalizeBase(setup.server);
        String token = kioskBox.getText().toString().trim();
        if (token.isEmpty() && setup != null && setup.token != null) token = setup.token;
        finishSave(base, token, false);
    }

    private void finishSave(String base, String token, boolean licenseAlreadyValidated) {
        boolean kiosk = modeKiosk.isChecked();
        // With the switch on, a new PIN must have 4 to 8 digits, so 1234 passes while 123 and 12a4
        // fail. An empty box keeps an existing PIN, and having no PIN at all blocks the save. Each
        // early return leaves every setting unsaved and the screen open. With the switch off, the
        // PIN is cleared.
        if (pinSwitch.isChecked()) {
            String pin = pinBox.getText().toString().trim();
            if (!pin.isEmpty()) {
                if (!pin.matches("\\d{4,8}")) {
                    pinBox.setError(getString(R.string.pin_needed));
                    pinBox.requestFocus();
                    return;
                }
                prefs.setPin(pin);
            } else if (!prefs.hasPin()) {
                pinBox.setError(getString(R.string.pin_needed));
                pinBox.requestFocus();
                return;
            }
        } else {
            prefs.setPin(null);
        }

        prefs.setDeviceMode(kiosk ? "kiosk" : "phone");
        prefs.save(base, token, keepScreenSwitch.isChecked());
        if (licenseAlreadyValidated) prefs.markLicenseOk();
        prefs.saveScanner(scannerAutoSwitch.isChecked(),
                scannerActionBox.getText().toString(),
                scannerExtraBox.getText().toString());

        // Home launcher applies only in kiosk mode. homeChanged is computed before applyHomeAlias,
        // which updates the stored flag.
        boolean newHome = kiosk && homeSwitch.isChecked();
        boolean homeChanged = newHome != prefs.homeLauncher();
        applyHomeAlias(newHome);
        Intent launcher = new Intent(this, LauncherActivity.class);
        // Clearing the task starts LauncherActivity with no earlier screen left in the back stack.
        launcher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launcher);
        // When the app has just become a home candidate, the system home settings open; if nothing
        // handles that action, a plain home intent is started instead, and a failure to start
        // either is ignored.
        if (homeChanged && newHome) {
            Intent homeSettings = new Intent(Settings.ACTION_HOME_SETTINGS);
            if (homeSettings.resolveActivity(getPackageManager()) == null) {
                homeSettings = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME);
            }
            homeSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(homeSettings);
            } catch (Exception ignored) {
            }
        }
        finish();
    }

    private void applyHomeAlias(boolean enabled) {
        try {
            // DONT_KILL_APP keeps the process running while the alias changes; the stored flag is
            // updated only if the call does not throw.
            getPackageManager().setComponentEnabledSetting(
                    new ComponentName(this, HOME_ALIAS),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            prefs.setHomeLauncher(enabled);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the test worker; shutdownNow interrupts a test that is still running.
        executor.shutdownNow();
    }
}
