package com.evlavex.consultor;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Porteiro da tela de Configurações: pede o PIN, se houver um definido, com
 * tentativas limitadas (5) e bloqueio de 60 s.
 */
public final class SettingsGate {

    private static final int MAX_ATTEMPTS = 5;
    private static final long LOCKOUT_MS = 60_000;
    private static final long UNLOCK_WINDOW_MS = 60_000;

    /**
     * Static, so failures, lockout and the last unlock are shared by every caller and screen in
     * the process, and reset when the process dies.
     */
    private static int failures;
    private static long lockedUntil;
    private static long unlockedAt;

    private SettingsGate() {}

    /** Abre as Configurações, pedindo o PIN antes se houver um definido. */
    public static void open(Activity host) {
        AppPrefs prefs = new AppPrefs(host);
        if (!prefs.hasPin()) {
            host.startActivity(new Intent(host, SettingsActivity.class));
            return;
        }
        ask(host, () -> {
            markUnlocked();
            host.startActivity(new Intent(host, SettingsActivity.class));
        }, null);
    }

    /**
     * Anota uma liberação pelo PIN. Chamado antes de abrir SettingsActivity, para que
     * consumeUnlock a aceite nos próximos 60 s.
     */
    static void markUnlocked() {
        unlockedAt = SystemClock.elapsedRealtime();
    }

    /** Consome uma liberação recente da tela de Configurações, se houver. */
    static boolean consumeUnlock() {
        // Single use: the mark is cleared whatever the result, so a second call returns false.
        // elapsedRealtime is unaffected by changes to the wall clock.
        boolean unlocked = unlockedAt > 0
                && SystemClock.elapsedRealtime() - unlockedAt < UNLOCK_WINDOW_MS;
        unlockedAt = 0;
        return unlocked;
    }

    /**
     * Pede o PIN, respeitando o bloqueio por tentativas. {@code onUnlocked} roda
     * só após acerto; {@code onDismiss} roda em qualquer outro desfecho
     * (erro, bloqueio, cancelamento).
     */
    static void ask(Activity host, Runnable onUnlocked, Runnable onDismiss) {
        AppPrefs prefs = new AppPrefs(host);
        // While locked, no dialog is shown at all, and onDismiss still runs so the caller is never
        // left waiting.
        if (SystemClock.elapsedRealtime() < lockedUntil) {
            Toast.makeText(host, R.string.pin_locked, Toast.LENGTH_LONG).show();
            if (onDismiss != null) onDismiss.run();
            return;
        }
        EditText input = new EditText(host);
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint(R.string.pin_prompt);
        // 20 dp converted to pixels; at density 2.0 this gives 40 px at the sides and 20 px at the
        // top and bottom.
        int pad = (int) (20 * host.getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad / 2, pad, pad / 2);
        new AlertDialog.Builder(host)
                .setTitle(R.string.pin_prompt)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Surrounding spaces are ignored before the PIN is checked.
                    if (prefs.checkPin(input.getText().toString().trim())) {
                        failures = 0;
                        onUnlocked.run();
                    } else {
                        failures++;
                        if (failures >= MAX_ATTEMPTS) {
                            // The counter restarts at the lockout, so five more attempts are
                            // allowed once the 60 s have passed.
                            failures = 0;
                            lockedUntil = SystemClock.elapsedRealtime() + LOCKOUT_MS;
                            Toast.makeText(host, R.string.pin_locked,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(host, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
                        }
                        // A wrong PIN also counts as a dismissal, so callers that wait for one of
                        // the two callbacks always receive one.
                        if (onDismiss != null) onDismiss.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (onDismiss != null) onDismiss.run();
                })
                .setOnCancelListener(dialog -> {
                    // Back or a tap outside cancels the dialog; the Cancel button is handled
                    // above.
                    if (onDismiss != null) onDismiss.run();
                })
                .show();
        input.requestFocus();
    }
}
