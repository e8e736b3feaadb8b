package com.evlavex.consultor;

import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * Captura los golpes de teclado que manda un lector de códigos de barras en modo cuña
 * (keystroke wedge): el lector teclea el código muy rápido y suele cerrarlo con Enter.
 * Quien la usa le pasa los eventos de teclado antes de procesarlos él mismo.
 */
public final class KeyScanBuffer {

    public interface Sink { void onScan(String codigo); }

    /** Pausa entre golpes tras la cual se empieza una captura nueva. */
    private static final long GAP_RESET_MS = 600L;
    /** Fin de captura si el lector no mandó Enter. */
    private static final long FLUSH_MS = 300L;

    private final Handler handler;
    private final Sink sink;
    private final StringBuilder buffer = new StringBuilder();
    private long lastKeyAt = 0L;

    public KeyScanBuffer(Handler handler, Sink sink) {
        this.handler = handler;
        this.sink = sink;
    }

    /**
     * @return true si el evento fue capturado (no debe llegar a la interfaz).
     */
    public boolean onKeyEvent(KeyEvent event) {
        // Only key-down events are captured. Key-up events always pass through untouched.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        long now = SystemClock.uptimeMillis();
        // A pause of more than 600 ms since the previous key throws away what was collected, so
        // leftover manual typing doesn't prefix a scan.
        if (now - lastKeyAt > GAP_RESET_MS) buffer.setLength(0);
        lastKeyAt = now;

        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_TAB) {
            // Enter o Tab cierran la captura.
            handler.removeCallbacks(flush);
            String codigo = buffer.toString().trim();
            buffer.setLength(0);
            // Enter accepts codes of 3 or more characters, while the timed flush needs 6. Without
            // a terminator, a longer run is required before it counts as a scan.
            if (codigo.length() >= 3) {
                sink.onScan(codigo);
                return true; // se consume la tecla de cierre
            }
            return false; // Enter/Tab ordinarios del operador pasan intactos
        }

        int unicode = event.getUnicodeChar(event.getMetaState());
        if (unicode > 0 && !Character.isISOControl(unicode)) {
            buffer.append((char) unicode);
            // Sin tecla de cierre, el flush diferido termina la captura.
            handler.removeCallbacks(flush);
            handler.postDelayed(flush, FLUSH_MS);
            // Every printable key-down is consumed here, including manual typing. Only Enter/Tab
            // with a short buffer and non-printable keys reach the interface.
            return true;
        }
        return false;
    }

    /** Vacía el buffer y anula la espera en curso. */
    public void cancel() {
        handler.removeCallbacks(flush);
        buffer.setLength(0);
    }

    /**
     * The flush runs on the same Handler that schedules it, 300 ms after the last printable key.
     */
    private final Runnable flush = new Runnable() {
        @Override public void run() {
            String codigo = buffer.toString().trim();
            // The buffer is cleared only when a code is delivered. Shorter text waits for Enter or
            // for the 600 ms gap reset.
            if (codigo.length() >= 6) {
                buffer.setLength(0);
                sink.onScan(codigo);
            }
            // Si quedó algo corto, se conserva: un Enter tardío todavía puede cerrarlo.
        }
    };
}
