/*
 * Turns barcode reads that built-in PDA scanners send as broadcasts into Listener.onScan calls
 * carrying a trimmed, non-empty string. The host activity calls resume() to reload the custom
 * action and extra from AppPrefs, register one exported receiver for every KNOWN action plus the
 * custom one, and, if enabled, send setup broadcasts chosen by Build.MANUFACTURER. pause()
 * releases any claimed scanner and then unregisters. For each broadcast, extractCode builds an
 * ordered list of extra names (custom extra, then the action's own names, then generic ones) and
 * returns the first non-empty String, byte array or CharSequence it finds.
 */
package com.evlavex.consultor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Captura la lectura de los lectores físicos integrados en PDAs, que en
 * lugar de escribir como teclado lo hacen emitiendo un broadcast al acabar
 * la lectura.
 *
 * Se cubren las acciones/extras más comunes de cada fabricante; la opción
 * de "acción/extra personalizado" en Ajustes permite agregar otros casos.
 */
public final class ScannerBridge {

    /**
     * Action that the vendor setup broadcasts ask the scanner service to emit, so reads from
     * configured devices arrive under an action this receiver already filters for.
     */
    public static final String OWN_ACTION = "com.evlavex.consultor.SCAN";

    /**
     * Profile name sent with CREATE_IF_NOT_EXIST, so a profile of this name is created only when
     * none exists yet.
     */
    private static final String ZEBRA_PROFILE = "EvlavexConsultor";

    /** Acción -> posibles nombres de extra, en orden. */
    private static final Map<String, List<String>> KNOWN = new HashMap<>();
    static {
        // Within each list, order matters: extractCode tries the names from left to right and
        // stops at the first non-empty value. A name that also appears in GENERIC_EXTRAS is simply
        // looked up a second time.
        KNOWN.put(OWN_ACTION,                                                Arrays.asList("com.symbol.datawedge.data_string", "data", "barcode_string"));
        KNOWN.put("android.intent.ACTION_DECODE_DATA",                        Arrays.asList("barcode_string", "barcode"));
        KNOWN.put("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED",              Arrays.asList("data"));
        KNOWN.put("nlscan.action.SCANNER_RESULT",                             Arrays.asList("SCAN_BARCODE1"));
        KNOWN.put("android.intent.action.SCANRESULT",                         Arrays.asList("value"));
        KNOWN.put("com.android.server.scannerservice.broadcast",               Arrays.asList("scannerdata"));
        KNOWN.put("scan.rcv.message",                                          Arrays.asList("barocode", "barcode"));
        KNOWN.put("com.scanner.broadcast",                                     Arrays.asList("data"));
        KNOWN.put("com.honeywell.decode.intent.action.EDIT_DATA",              Arrays.asList("data"));
        KNOWN.put("com.honeywell.sample.action.BARCODE_DATA",                  Arrays.asList("data"));
        KNOWN.put("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST",
                Arrays.asList("EXTRA_BARCODE_DECODING_DATA"));
        KNOWN.put("com.barcode.sendBroadcast",
                Arrays.asList("BARCODE"));
    }

    /** Extras genéricos que se prueban siempre, tras los de la acción. */
    private static final List<String> GENERIC_EXTRAS =
            Arrays.asList("data", "barcode", "barcode_string", "scannerdata", "value", "SCAN_BARCODE1");

    /** Zebra se configura una sola vez por proceso. */
    private static boolean zebraConfigured = false;

    /**
     * Called from the receiver's onReceive. Missing values, and values that are blank after
     * trimming, never reach it.
     */
    public interface Listener {
        void onScan(String rawValue);
    }

    private final Activity activity;
    private final Listener listener;
    /**
     * Supplies the custom action, the custom extra and the scannerAuto flag, which are read again
     * on every resume.
     */
    private final AppPrefs prefs;

    /**
     * Prevents a second registration or unregistration. It stays false if registration threw, so
     * the next resume tries again.
     */
    private boolean registered = false;
    /**
     * Set only after a claim broadcast was sent, so releaseVendor sends a release only when there
     * is a claim to undo.
     */
    private boolean honeywellClaimed = false;
    /**
     * Empty means no custom entry. The empty defaults also keep extractCode's comparisons valid
     * before the first resume.
     */
    private String customAction = "";
    private String customExtra = "";

    /**
     * Trims before the empty check, so a read made only of whitespace, such as " \n", is dropped
     * rather than delivered.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String value = intent == null ? null : extractCode(intent);
            if (value != null) {
                value = value.trim();
                if (!value.isEmpty()) listener.onScan(value);
            }
        }
    };

    /**
     * Only stores references; nothing is registered until resume().
     */
    public ScannerBridge(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.prefs = new AppPrefs(activity);
    }

    /**
     * The custom values are reloaded on every call, but the filter is built only while
     * unregistered. A custom action changed while registered therefore takes effect after a pause
     * and resume. The receiver is exported because reads come from other packages' scanner
     * services.
     */
    public void resume() {
        customAction = prefs.scannerAction();
        customExtra = prefs.scannerExtra();

        if (!registered) {
            IntentFilter filter = new IntentFilter();
            for (String action : KNOWN.keySet()) filter.addAction(action);
            if (!customAction.isEmpty()) filter.addAction(customAction);
            try {
                ContextCompat.registerReceiver(activity, receiver, filter,
                        ContextCompat.RECEIVER_EXPORTED);
                registered = true;
            } catch (Exception ignored) {}
        }
        // Runs after registration, so the receiver is already listening when the scanner is told
        // to broadcast.
        if (prefs.scannerAuto()) configureVendor();
    }

    /**
     * Releases the vendor claim before unregistering. Both steps swallow exceptions, so pause
     * never throws from here.
     */
    public void pause() {
        releaseVendor();
        if (registered) {
            try { activity.unregisterReceiver(receiver); } catch (Exception ignored) {}
            registered = false;
        }
    }

    /**
     * Returns null when the action or the extras are missing. For example, "scan.rcv.message" with
     * no custom match checks "barocode", then "barcode", then the generic names. If "barocode"
     * holds an empty string, the lookup falls through to "barcode".
     */
    private String extractCode(Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (action == null || extras == null) return null;

        List<String> extras2check = new ArrayList<>();
        if (action.equals(customAction) && !customExtra.isEmpty()) {
            extras2check.add(customExtra);
        }
        List<String> known = KNOWN.get(action);
        if (known != null) extras2check.addAll(known);
        extras2check.addAll(GENERIC_EXTRAS);

        for (String key : extras2check) {
            // An empty String fails all three checks and moves on to the next key. Byte arrays are
            // always decoded as UTF-8, whatever charset the scanner used.
            Object value = extras.get(key);
            if (value instanceof String && !((String) value).isEmpty()) return (String) value;
            if (value instanceof byte[] && ((byte[]) value).length > 0) {
                return new String((byte[]) value, StandardCharsets.UTF_8);
            }
            if (value instanceof CharSequence && ((CharSequence) value).length() > 0) {
                return value.toString();
            }
        }
        return null;
    }

    /**
     * The manufacturer is lowercased with Locale.ROOT, so matching does not depend on the device
     * language. The first branch sends one SET_CONFIG broadcast that defines a profile for every
     * activity of this package. That profile turns intent output with OWN_ACTION on, keystroke
     * output off and scanner input on. zebraConfigured is static and set only after the broadcast
     * is sent without an exception, so this happens once per process.
     */
    private void configureVendor() {
        String mfr = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        if (mfr.contains("zebra") || mfr.contains("symbol")) {
            if (zebraConfigured) return;
            try {
                Bundle appConfig = new Bundle();
                appConfig.putString("PACKAGE_NAME", activity.getPackageName());
                appConfig.putStringArray("ACTIVITY_LIST", new String[]{"*"});

                Bundle intentParams = new Bundle();
                intentParams.putString("intent_output_enabled", "true");
                intentParams.putString("intent_action", OWN_ACTION);
                intentParams.putString("intent_delivery", "2"); // 2 = broadcast

                Bundle intentPlugin = new Bundle();
                intentPlugin.putString("PLUGIN_NAME", "INTENT");
                intentPlugin.putString("RESET_CONFIG", "true");
                intentPlugin.putBundle("PARAM_LIST", intentParams);

                Bundle keystrokeParams = new Bundle();
                keystrokeParams.putString("keystroke_output_enabled", "false");

                Bundle keystrokePlugin = new Bundle();
                keystrokePlugin.putString("PLUGIN_NAME", "KEYSTROKE");
                keystrokePlugin.putString("RESET_CONFIG", "true");
                keystrokePlugin.putBundle("PARAM_LIST", keystrokeParams);

                Bundle barcodeParams = new Bundle();
                barcodeParams.putString("scanner_input_enabled", "true");

                Bundle barcodePlugin = new Bundle();
                barcodePlugin.putString("PLUGIN_NAME", "BARCODE");
                barcodePlugin.putString("RESET_CONFIG", "false");
                barcodePlugin.putBundle("PARAM_LIST", barcodeParams);

                Bundle profile = new Bundle();
                profile.putString("PROFILE_NAME", ZEBRA_PROFILE);
                profile.putString("PROFILE_ENABLED", "true");
                profile.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");
                profile.putParcelableArray("APP_LIST", new Bundle[]{appConfig});
                ArrayList<Bundle> plugins = new ArrayList<>();
                plugins.add(barcodePlugin);
                plugins.add(intentPlugin);
                plugins.add(keystrokePlugin);
                profile.putParcelableArrayList("PLUGIN_CONFIG", plugins);

                Intent zebraIntent = new Intent("com.symbol.datawedge.api.ACTION");
                zebraIntent.putExtra("com.symbol.datawedge.api.SET_CONFIG", profile);
                activity.sendBroadcast(zebraIntent);
                zebraConfigured = true;
            } catch (Exception ignored) {}
        } else if (mfr.contains("honeywell") || mfr.contains("intermec")) {
            // Claims the scanner through a broadcast targeted at one package, with properties that
            // enable data intents under OWN_ACTION and disable wedge output. Unlike the first
            // branch, this runs on every resume, and pause releases it.
            try {
                Bundle properties = new Bundle();
                properties.putBoolean("DPR_DATA_INTENT", true);
                properties.putString("DPR_DATA_INTENT_ACTION", OWN_ACTION);
                properties.putBoolean("DPR_WEDGE", false);

                Intent claim = new Intent("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER");
                claim.setPackage("com.intermec.datacollectionservice");
                claim.putExtra("com.honeywell.aidc.extra.EXTRA_SCANNER", "dcs.scanner.imager");
                claim.putExtra("com.honeywell.aidc.extra.EXTRA_PROFILE", "DEFAULT");
                claim.putExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES", properties);
                activity.sendBroadcast(claim);
                honeywellClaimed = true;
            } catch (Exception ignored) {}
        }
    }

    /**
     * Clears the flag even when sending the release failed, so a later pause does not retry.
     */
    private void releaseVendor() {
        if (!honeywellClaimed) return;
        try {
            Intent release = new Intent("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER");
            release.setPackage("com.intermec.datacollectionservice");
            activity.sendBroadcast(release);
        } catch (Exception ignored) {}
        honeywellClaimed = false;
    }
}
