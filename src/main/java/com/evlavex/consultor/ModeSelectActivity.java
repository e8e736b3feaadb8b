package com.evlavex.consultor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * Pantalla de ELECCIÓN DE MODO en el primer arranque: ¿usuario de
 * teléfono/tablet o de kiosco nativo (PDA/terminal)?
 */
public class ModeSelectActivity extends AppCompatActivity {

    private ActivityResultLauncher<ScanOptions> qrLauncher;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_select);

        findViewById(R.id.mode_phone).setOnClickListener(v -> choose("phone", null));
        findViewById(R.id.mode_kiosk).setOnClickListener(v -> choose("kiosk", null));

        boolean hasCamera = getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);

        // Recomendación: sin cámara (PDA con lector integrado) o con pantalla
        // grande (>= 600dp) se recomienda kiosco; un teléfono con cámara y
        // pantalla pequeña, modo teléfono.
        boolean recommendKiosk = !hasCamera
                || getResources().getConfiguration().smallestScreenWidthDp >= 600;
        View recommended = findViewById(
                recommendKiosk ? R.id.mode_kiosk_badge : R.id.mode_phone_badge);
        recommended.setVisibility(View.VISIBLE);

        // "Escanear QR de configuración": si el QR trae su propio modo, ese
        // define el modo del dispositivo; si no, se usa el recomendado.
        qrLauncher = registerForActivityResult(new ScanContract(), result -> {
            // A null result or null contents means the scan was cancelled, so the screen stays
            // open without a message.
            String contents = result == null ? null : result.getContents();
            if (contents == null) return;  // cancelado
            ApiClient.SetupCode code = ApiClient.parseSetup(contents);
            if (code == null) {
                Toast.makeText(this, R.string.setup_invalid, Toast.LENGTH_LONG).show();
                return;
            }
            // A mode carried by the QR wins over the recommendation computed from camera and
            // screen width.
            String mode = code.mode != null
                    ? code.mode
                    : recommendKiosk ? "kiosk" : "phone";
            // Passing the raw QR text, not the parsed code, lets Settings parse and apply it again
            // itself.
            choose(mode, contents);
        });
        View scanSetup = findViewById(R.id.mode_scan_setup);
        // Without a camera the QR scan option is hidden, so the launcher is only reachable when a
        // camera exists.
        scanSetup.setVisibility(hasCamera ? View.VISIBLE : View.GONE);
        scanSetup.setOnClickListener(v -> qrLauncher.launch(new ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(getString(R.string.scan_setup_prompt))
                .setBeepEnabled(true)
                .setOrientationLocked(false)));
    }

    /**
     * The chosen mode is stored before navigating, so Settings or the launcher already see it.
     */
    private void choose(String mode, String setupCode) {
        AppPrefs prefs = new AppPrefs(this);
        prefs.setDeviceMode(mode);

        // Si la configuración ya está completa y no viene un código nuevo,
        // no hace falta volver a pasar por Ajustes.
        if (prefs.isComplete() && setupCode == null) {
            // This path is taken only when setup is complete and no QR code was read.
            startActivity(new Intent(this, LauncherActivity.class));
        } else {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("first_run", true);
            if (setupCode != null) {
                // código leído del QR: Ajustes lo aplica y lo guarda solo.
                intent.putExtra(SettingsActivity.EXTRA_SETUP, setupCode);
                // This asks Settings to apply and save the QR code without the user pressing save.
                intent.putExtra(SettingsActivity.EXTRA_AUTO_SAVE, true);
            }
            startActivity(intent);
        }
        // Finishing removes this screen from the back stack, so Back does not return to the mode
        // choice.
        finish();
    }
}
