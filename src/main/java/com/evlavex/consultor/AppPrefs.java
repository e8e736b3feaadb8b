/*
 * Keeps the app's settings in one private SharedPreferences file, read through getters that trim
 * strings and fill in defaults, and written with apply(). Writes are asynchronous, but later reads
 * through the same file see them at once. Saving a different server URL drops the stored
 * license-validation time. The settings PIN is kept only as a hash salted with deviceId(), so
 * checking the PIN depends on that id staying unchanged.
 */
package com.evlavex.consultor;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public final class AppPrefs {

    private static final String FILE = "evlavex_consultor";

    private final SharedPreferences prefs;

    /**
     * The application context is used, so holding an instance does not keep an Activity alive.
     */
    public AppPrefs(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String serverUrl() {
        return prefs.getString("server_url", "").trim();
    }

    public String kioskToken() {
        // A blank or missing value falls back to "main", so this never returns an empty string.
        // save() stores AUTO_KIOSK instead of a blank, so this fallback applies only when nothing
        // was ever saved.
        String value = prefs.getString("kiosk_token", "main").trim();
        return value.isEmpty() ? "main" : value;
    }

    /** Token enviado a la API; null cuando el guardado es AUTO_KIOSK. */
    public String kioskTokenForApi() {
        String token = kioskToken();
        return AUTO_KIOSK.equals(token) ? null : token;
    }

    /** Token de kiosco que se guarda cuando no se captura ninguno. */
    public static final String AUTO_KIOSK = "*";

    /** Llave de licencia fija. */
    public String licenseToken() {
        // Returns the same constant on every call; nothing stored in the preferences file affects
        // it.
        return "YOUR_LICENSE_TOKEN";
    }

    public boolean keepScreenOn() {
        return prefs.getBoolean("keep_screen_on", true);
    }

    /** Modo del dispositivo: "" (sin elegir todavía) o, por ejemplo, "kiosk" */
    public String deviceMode() {
        return prefs.getString("device_mode", "");
    }

    public void setDeviceMode(String mode) {
        // Null is stored as "", which deviceMode() reports as not yet chosen.
        prefs.edit().putString("device_mode", mode == null ? "" : mode).apply();
    }

    public boolean isKiosk() {
        // The match is exact and case-sensitive, so "" or any other spelling means not kiosk.
        return "kiosk".equals(deviceMode());
    }

    /** Última vez (ms) en que la licencia se marcó como válida; 0 = nunca */
    public long lastLicenseOkMs() {
        return prefs.getLong("last_license_ok", 0L);
    }

    public void save(String serverUrl, String kioskToken, boolean keepScreenOn) {
        // The URL is trimmed before storing. A null or blank kiosk token is saved as AUTO_KIOSK,
        // which kioskTokenForApi() turns into null.
        String url = serverUrl == null ? "" : serverUrl.trim();
        // Al cambiar de servidor, la validación anterior ya no vale
        SharedPreferences.Editor editor = prefs.edit()
                .putString("server_url", url)
                .putString("kiosk_token", kioskToken == null || kioskToken.trim().isEmpty()
                        ? AUTO_KIOSK : kioskToken.trim())
                .putBoolean("keep_screen_on", keepScreenOn);
        // serverUrl() still returns the old value because this editor has not been applied yet.
        // This check must stay before apply(), or it would always see the new URL and never clear
        // last_license_ok.
        if (!url.equals(serverUrl())) editor.remove("last_license_ok");
        editor.apply();
    }

    /** Registra una validación de licencia exitosa */
    public void markLicenseOk() {
        // Uses wall-clock time, so lastLicenseOkMs() shifts if the device clock is changed.
        prefs.edit().putLong("last_license_ok", System.currentTimeMillis()).apply();
    }

    // --- PIN de Ajustes ---

    /** ¿Hay un PIN configurado? */
    public boolean hasPin() {
        return !prefs.getString("settings_pin_hash", "").isEmpty();
    }

    /** Fija el PIN (se guarda como hash). Con null o vacío, lo quita. */
    public void setPin(String pin) {
        prefs.edit().putString("settings_pin_hash",
                pin == null || pin.isEmpty() ? "" : pinHash(pin)).apply();
    }

    public boolean checkPin(String pin) {
        String hash = prefs.getString("settings_pin_hash", "");
        // With no PIN stored this is always false, so callers must use hasPin() to decide whether
        // a PIN is required.
        return !hash.isEmpty() && pin != null && hash.equals(pinHash(pin));
    }

    /** SHA-256 del PIN salado con el id del dispositivo: el PIN no se guarda en claro. */
    private String pinHash(String pin) {
        try {
            // The input is deviceId + ":" + pin, so the same PIN hashes differently on each
            // device, and a new device_id makes checkPin() reject the old PIN.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((deviceId() + ":" + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte
            // digest.
            for (byte b : digest) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // --- Configuración del escáner ---

    /** Modo automático del escáner (activo por defecto) */
    public boolean scannerAuto() {
        return prefs.getBoolean("scanner_auto", true);
    }

    /** Acción broadcast del escáner */
    public String scannerAction() {
        return prefs.getString("scanner_action", "").trim();
    }

    /** Extra del broadcast donde viene el código */
    public String scannerExtra() {
        return prefs.getString("scanner_extra", "").trim();
    }

    public void saveScanner(boolean auto, String action, String extra) {
        prefs.edit()
                .putBoolean("scanner_auto", auto)
                .putString("scanner_action", action == null ? "" : action.trim())
                .putString("scanner_extra", extra == null ? "" : extra.trim())
                .apply();
    }

    /** Habilita esta app como pantalla de inicio */
    public boolean homeLauncher() {
        return prefs.getBoolean("home_launcher", false);
    }

    public void setHomeLauncher(boolean enabled) {
        prefs.edit().putBoolean("home_launcher", enabled).apply();
    }

    public boolean isComplete() {
        // kioskToken() never returns empty, so in practice only an empty server URL makes this
        // false.
        return !serverUrl().isEmpty() && !kioskToken().isEmpty();
    }

    /** Caracteres mínimos para ejecutar la búsqueda manual (acotado a 1-5). */
    public int manualMinChars() {
        int value = prefs.getInt("manual_min_chars", 2);
        // The value is clamped on read, not on write: a stored 0 gives 1 and a stored 9 gives 5.
        return Math.max(1, Math.min(value, 5));
    }

    public void setManualMinChars(int value) {
        prefs.edit().putInt("manual_min_chars", value).apply();
    }

    /** Identificador estable del terminal; se genera la primera vez. */
    public String deviceId() {
        String id = prefs.getString("device_id", "");
        if (id.isEmpty()) {
            // The UUID's 32 hex digits, with hyphens removed and upper-cased, get the "AND-"
            // prefix. The id is stored at once, so later calls return the same value.
            id = "AND-" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
