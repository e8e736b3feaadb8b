package com.evlavex.consultor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;

/**
 * Monitor del estado de red del teléfono. Combina un backoff temporizado para los
 * reintentos con un aviso por evento cuando la red por defecto vuelve tras una caída.
 */
public final class ConnectionWatcher {

    public interface Listener {
        /** La red volvió tras una caída. Se entrega en el hilo del Handler. */
        void onNetworkBack();
    }

    /** Intervalo base del backoff. */
    private static final long FIRST_DELAY_MS = 5_000L;
    /** Techo del backoff. */
    private static final long MAX_DELAY_MS = 60_000L;

    private final Context context;
    private final Handler handler;
    private final Listener listener;

    private long delayMs = FIRST_DELAY_MS;
    private boolean registered = false;
    /** Hubo una caída desde el último aviso. Sólo se avisa ante una caída real. */
    private volatile boolean sawLoss = false;

    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                // The system delivers these callbacks on its own thread, not on the Handler's, so
                // the listener call is posted to the handler instead of being made here.
                @Override public void onAvailable(Network network) {
                    // Sólo cuenta como recuperación si antes hubo una caída; el
                    // onAvailable que llega al registrarse no avisa.
                    if (!sawLoss) return;
                    sawLoss = false;
                    handler.post(listener::onNetworkBack);
                }

                @Override public void onLost(Network network) {
                    // Only this flag is set here. Retries keep following the timed backoff until
                    // onAvailable reports that the network is back.
                    sawLoss = true;
                }
            };

    public ConnectionWatcher(Context context, Handler handler, Listener listener) {
        // Only the application context is kept, so the watcher does not hold on to an Activity
        // that registered it.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.listener = listener;
    }

    /** Espera a aplicar ahora, y duplica la del siguiente paso hasta el techo. */
    public long nextDelayMs() {
        long current = delayMs;
        // Delays returned by successive calls are 5000, 10000, 20000, 40000, 60000, and then 60000
        // from then on. Call reset() after a success to go back to 5000.
        delayMs = Math.min(delayMs * 2, MAX_DELAY_MS);
        return current;
    }

    /** Vuelve el backoff a su intervalo inicial. */
    public void reset() {
        delayMs = FIRST_DELAY_MS;
    }

    /** Anota una caída de red, para que el siguiente onAvailable cuente como recuperación. */
    public void markLoss() {
        sawLoss = true;
    }

    /** Se registra sobre la red por defecto. Idempotente. */
    public void start() {
        if (registered) return;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // The same callback object is registered and later unregistered, so it has to stay
                // a single final instance.
                cm.registerDefaultNetworkCallback(callback);
                registered = true;
            }
        } catch (Exception e) {
            // No se pudo registrar: el backoff temporizado sigue cubriendo la recuperación.
        }
    }

    /** Se desregistra de la red por defecto. */
    public void stop() {
        if (!registered) return;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(callback);
        } catch (Exception e) {
            // se ignora: igual se marca como no registrado
        }
        // The flag is cleared even when unregistering fails, so a later start() tries to register
        // again.
        registered = false;
    }
}
