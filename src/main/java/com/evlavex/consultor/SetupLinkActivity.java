/*
 * Forwards an incoming link's data URI to SettingsActivity as a setup string to auto-save, first
 * passing through SettingsGate's PIN dialog when a PIN is set.
 */
package com.evlavex.consultor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Recebe um link de configuração e o repassa às Configurações para salvar automaticamente,
 * pedindo antes o PIN, se houver um definido.
 */
public class SetupLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an intent or data URI, nothing starts and the activity just finishes.
        Uri uri = getIntent() == null ? null : getIntent().getData();
        if (uri != null) {
            Intent settings = new Intent(this, SettingsActivity.class);
            settings.putExtra(SettingsActivity.EXTRA_SETUP, uri.toString());
            settings.putExtra(SettingsActivity.EXTRA_AUTO_SAVE, true);
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (new AppPrefs(this).hasPin()) {
                SettingsGate.ask(this, () -> {
                    // Marked before starting, so a consumeUnlock within the next 60 s returns
                    // true.
                    SettingsGate.markUnlocked();
                    startActivity(settings);
                    finish();
                }, this::finish);
                // Returning skips the finish below while the PIN dialog is open; each dialog
                // outcome calls finish instead.
                return;
            }
            startActivity(settings);
        }
        finish();
    }
}
