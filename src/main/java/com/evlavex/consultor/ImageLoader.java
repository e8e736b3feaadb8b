package com.evlavex.consultor;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.HttpResponseCache;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cargador de fotos con caché en memoria (LruCache) y caché HTTP en disco
 * (HttpResponseCache, instalado aquí si no lo estaba). Las descargas van por
 * ApiClient.image sobre un pool de 2 hilos.
 */
public final class ImageLoader {

    public interface Callback {
        /** Bitmap nulo = sin imagen disponible. */
        void onLoaded(Bitmap bitmap);
    }

    private static ImageLoader instance;

    public static synchronized ImageLoader get(Context context) {
        // Only the application context is kept, because the singleton outlives any Activity that
        // asks for it.
        if (instance == null) instance = new ImageLoader(context.getApplicationContext());
        return instance;
    }

    private final LruCache<String, Bitmap> cache;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // With a 192 MB heap, maxKb is 196608 and one sixth of that is 32768 KB (32 MB). With a 24
        // MB heap, one sixth is 4096 KB, so the 8192 KB floor applies.
        int budgetKb = Math.max(8 * 1024, maxKb / 6); // al menos 8 MB, o 1/6 del heap si es mayor
        cache = new LruCache<String, Bitmap>(budgetKb) {
            @Override protected int sizeOf(String key, Bitmap value) {
                // Entry sizes are in KB to match the budget. The floor of 1 keeps bitmaps under 1
                // KB from counting as zero and never being evicted.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
        try {
            if (HttpResponseCache.getInstalled() == null) {
                HttpResponseCache.install(new File(context.getCacheDir(), "http"), 48L * 1024 * 1024);
            }
        } catch (Exception ignored) {
            // Sin caché de disco; la ruta por red sigue funcionando.
        }
    }

    private static String key(String pathAndQuery, int w, int h) {
        // The size is part of the key, so the same path at different sizes gives separate entries.
        return pathAndQuery + "@" + w + "x" + h;
    }

    /** Consulta sólo la memoria, sin disparar carga alguna. */
    public Bitmap cached(String pathAndQuery, int w, int h) {
        if (pathAndQuery == null || pathAndQuery.isEmpty()) return null;
        return cache.get(key(pathAndQuery, w, h));
    }

    /** Un acierto en memoria se entrega en el hilo llamador; si no, se descarga en el
     *  pool y el resultado se entrega en el hilo main. */
    public void load(String server, String pathAndQuery, int w, int h, Callback callback) {
        if (pathAndQuery == null || pathAndQuery.isEmpty()) {
            if (callback != null) callback.onLoaded(null);
            return;
        }
        Bitmap hot = cached(pathAndQuery, w, h);
        if (hot != null) {
            if (callback != null) callback.onLoaded(hot);
            return;
        }
        executor.execute(() -> {
            Bitmap fresh = ApiClient.image(server, pathAndQuery, w, h);
            // Failed downloads are not cached, so the next load for that key tries the network
            // again.
            if (fresh != null) cache.put(key(pathAndQuery, w, h), fresh);
            if (callback != null) mainHandler.post(() -> callback.onLoaded(fresh));
        });
    }

    /** Carga la foto en segundo plano sin callback. No-op si ya está en memoria. */
    public void prefetch(String server, String pathAndQuery, int w, int h) {
        if (pathAndQuery == null || pathAndQuery.isEmpty()) return;
        // In-flight downloads are not tracked, so two prefetches before the first one finishes
        // both download.
        if (cached(pathAndQuery, w, h) != null) return;
        load(server, pathAndQuery, w, h, null);
    }

    /** Vuelca al disco lo pendiente del caché HTTP instalado, si lo hay. */
    public static void flushDiskCache() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) cache.flush();
    }
}
