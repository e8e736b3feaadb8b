package com.evlavex.consultor;

/**
 * Control de licencia del kiosco y del modo teléfono. Una validación registrada por la app
 * (AppPrefs.markLicenseOk, tras una prueba correcta en Ajustes) vale 24 h; pasado ese
 * plazo, o con una hora registrada en el futuro, se vuelve a preguntar al servidor.
 */
public final class LicenseCheck {

    private static final long TRUST_MS = 24L * 60 * 60 * 1000;

    public enum State { OK, NETWORK, REJECTED }

    public static final class Outcome {
        public final State state;
        /** Respuesta del servidor; null cuando bastó la validación registrada. */
        public final ApiClient.LicenseResult result;

        Outcome(State state, ApiClient.LicenseResult result) {
            this.state = state;
            this.result = result;
        }
    }

    private LicenseCheck() {}

    /** Al conectar: nunca null. */
    public static Outcome onConnect(AppPrefs prefs) {
        if (fresh(prefs)) return new Outcome(State.OK, null);
        ApiClient.LicenseResult result = ApiClient.validateLicense(prefs, prefs.serverUrl());
        if (result.authorized) {
            prefs.markLicenseOk();
            return new Outcome(State.OK, result);
        }
        return new Outcome(result.networkError ? State.NETWORK : State.REJECTED, result);
    }

    /** Revisión periódica: null mientras la validación registrada siga vigente. */
    public static Outcome periodic(AppPrefs prefs) {
        return fresh(prefs) ? null : onConnect(prefs);
    }

    private static boolean fresh(AppPrefs prefs) {
        long last = prefs.lastLicenseOkMs();
        long now = System.currentTimeMillis();
        return last > 0 && last <= now && now - last < TRUST_MS;
    }
}
