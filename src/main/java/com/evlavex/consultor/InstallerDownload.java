package com.evlavex.consultor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Descarga del paquete del actualizador con reanudación.
 *
 * Lo bajado se guarda en un archivo ".part" escrito por posición. Cada reanudación
 * pide Range con If-Range: "<sha256>", comprueba el Content-Range de la respuesta 206
 * y, al terminar, verifica el total y la huella SHA-256 antes de renombrar al archivo
 * final. Los cortes de conexión se reintentan con backoff.
 */
public final class InstallerDownload {

    /** Progreso e intentos; se llaman en el hilo de descarga. */
    public interface Listener {
        void onProgress(long downloadedBytes, long totalBytes);
        void onRetry(int attempt);
    }

    /** Mensaje terminal para el operador. */
    public static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;

        public Failure(String message) {
            super(message);
        }
    }

    /** Espera antes del intento N (1 = primer reintento). */
    public interface Backoff {
        long millis(int attempt);
    }

    /** Cabecera Content-Range de una respuesta 206: inicio, fin y total. */
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("^bytes (\\d+)-(\\d+)/(\\d+)$");

    private int attempts = 5;
    private int stallMillis = 30_000;
    private int connectMillis = 12_000;
    private Backoff backoff = new Backoff() {
        @Override public long millis(int attempt) {
            // Attempt 1 waits 2000 ms, 2 waits 4000, 3 waits 8000, and from attempt 4 on the wait
            // stays at the 15000 ms cap (1000 << 4 = 16000 would exceed it).
            return Math.min(15_000L, 1_000L << attempt);
        }
    };

    public InstallerDownload attempts(int attempts) {
        this.attempts = attempts;
        return this;
    }

    public InstallerDownload stallMillis(int stallMillis) {
        this.stallMillis = stallMillis;
        return this;
    }

    public InstallerDownload backoff(Backoff backoff) {
        this.backoff = backoff;
        return this;
    }

    /**
     * Baja url a un archivo ".part" junto a finalFile — o sigue bajando uno parcial
     * existente — y verifica el total y el sha256. Al terminar renombra a finalFile y
     * lo devuelve. Se ejecuta en el hilo de descarga; una interrupción del hilo corta
     * la descarga y el .part queda para reanudar después.
     */
    public File fetch(URL url, File finalFile, long totalBytes, String sha256, Listener listener)
            throws Failure, InterruptedException {
        if (totalBytes <= 0) {
            throw new Failure("La publicación no indica el tamaño del archivo.");
        }
        // The digest is lowercased because sha256Of returns lowercase hex, and the comparisons are
        // exact string matches.
        String wanted = sha256.toLowerCase(Locale.ROOT);
        File partFile = new File(finalFile.getPath() + ".part");
        if (finalFile.exists()) {
            // Archivo final de una descarga anterior: se reutiliza si está completo y verificado.
            if (finalFile.length() == totalBytes && wanted.equals(sha256Of(finalFile))) {
                listener.onProgress(totalBytes, totalBytes);
                return finalFile;
            }
            delete(finalFile);
        }
        int attempt = 0;
        while (true) {
            long existing = partFile.exists() ? partFile.length() : 0;
            // A .part longer than the published size can't be a prefix of that file, so the
            // download starts over.
            if (existing > totalBytes) {
                delete(partFile);
                existing = 0;
            }
            if (existing == totalBytes) {
                // .part completo: si la huella coincide ya está listo; si no, se descarta.
                if (wanted.equals(sha256Of(partFile))) break;
                delete(partFile);
                existing = 0;
            }
            listener.onProgress(existing, totalBytes);

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                // Redirects are not followed: a 3xx response falls through to the Failure for a
                // non-200 status.
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(false); // que HttpResponseCache no guarde el binario
                conn.setConnectTimeout(connectMillis);
                conn.setReadTimeout(stallMillis);
                conn.setRequestProperty("User-Agent", "EVLAVEX-Mobile-Updater/2");
                // Sin compresión de transporte: los rangos se cuentan sobre los bytes del archivo.
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestProperty("Connection", "close");
                if (existing > 0) {
                    // Reanuda desde lo ya bajado; con If-Range el servidor manda el archivo
                    // entero si ya no es el publicado.
                    conn.setRequestProperty("Range", "bytes=" + existing + "-");
                    conn.setRequestProperty("If-Range", "\"" + wanted + "\"");
                }
                int status = conn.getResponseCode();
                long written = 0;
                if (status == HttpURLConnection.HTTP_PARTIAL && existing > 0) {
                    String header = String.valueOf(conn.getHeaderField("Content-Range")).trim();
                    Matcher matched = CONTENT_RANGE.matcher(header);
                    // The 206 is accepted only if it resumes exactly at the local length and
                    // reports the published total. Otherwise the .part is dropped and the next
                    // loop pass restarts from zero.
                    if (!matched.matches() || Long.parseLong(matched.group(1)) != existing
                            || Long.parseLong(matched.group(3)) != totalBytes) {
                        delete(partFile);
                        // This retry doesn't count as an attempt. The next pass has existing = 0,
                        // so no Range is sent and the answer can't be another 206.
                        continue;
                    }
                    // After a 200, written stays 0 and setLength(0) below truncates the .part.
                    // This happens when If-Range didn't match and the server sent the whole file.
                    written = existing;
                } else if (status != HttpURLConnection.HTTP_OK) {
                    // 416: el rango pedido no vale; se descarta el parcial y se vuelve a pedir.
                    if (status == 416) {
                        delete(partFile);
                        continue;
                    }
                    throw new Failure(
                            "El portal no entregó la actualización (respuesta " + status
                                    + "). Intente más tarde.");
                }
                try (RandomAccessFile out = new RandomAccessFile(partFile, "rw");
                        InputStream in = conn.getInputStream()) {
                    // Cutting the file back to the resume point drops any bytes past it before
                    // writing starts again.
                    out.setLength(written);
                    out.seek(written);
                    byte[] chunk = new byte[65_536];
                    int read;
                    while ((read = in.read(chunk)) != -1) {
                        written += read;
                        // Más bytes de los publicados.
                        if (written > totalBytes) {
                            throw new Failure(
                                    "El portal entregó más datos de los publicados. Intente más tarde.");
                        }
                        out.write(chunk, 0, read);
                        listener.onProgress(written, totalBytes);
                        // Interruption is checked after each chunk. Whatever was written stays in
                        // the .part for a later fetch.
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    }
                }
                if (written != totalBytes) {
                    // An early close is thrown as IOException so it goes through the retry branch
                    // below, not as a Failure.
                    throw new IOException("La conexión se cerró antes de terminar.");
                }
                if (!wanted.equals(sha256Of(partFile))) {
                    delete(partFile);
                    throw new Failure("La huella SHA-256 del archivo no coincide con la "
                            + "publicación. Toque «Actualizar» para descargarla de nuevo.");
                }
                break;
            } catch (Failure rejected) {
                throw rejected;
            } catch (InterruptedException interrupted) {
                throw interrupted;
            } catch (FileNotFoundException missing) {
                // No se pudo abrir el .part para escribir.
                throw new Failure("No se pudo guardar la actualización en el equipo.");
            } catch (IOException dropped) {
                // Sin espacio no es transitorio: no se reintenta.
                if (isNoSpace(dropped)) {
                    throw new Failure("No hay espacio para guardar la actualización en el "
                            + "equipo: se necesitan " + (totalBytes / (1024 * 1024)) + " MB libres.");
                }
                // Se cortó la conexión: se conserva el .part y se reintenta.
                long now = partFile.exists() ? partFile.length() : 0;
                // Si el intento avanzó, la cuenta de intentos vuelve a empezar.
                if (now > existing) attempt = 1; else attempt += 1;
                if (attempt > attempts) {
                    throw new Failure("Se cortó la conexión durante la descarga. Toque "
                            + "«Actualizar» para continuar donde quedó.");
                }
                listener.onRetry(attempt);
                // An interruption during this sleep leaves fetch with InterruptedException;
                // finally still disconnects.
                Thread.sleep(backoff.millis(attempt));
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // The rename happens only after the size and the hash have both been verified, so
        // finalFile is never a partial file.
        if (!partFile.renameTo(finalFile)) {
            throw new Failure("No se pudo guardar la actualización en el equipo.");
        }
        listener.onProgress(totalBytes, totalBytes);
        return finalFile;
    }

    // Disco lleno se reconoce por el mensaje de la excepción; un timeout nunca lo es.
    private static boolean isNoSpace(IOException error) {
        if (error instanceof SocketTimeoutException) return false;
        String message = String.valueOf(error.getMessage());
        return message.contains("ENOSPC")
                || message.toLowerCase(Locale.ROOT).contains("no space left");
    }

    private static void delete(File file) {
        // When deleting fails now, the file is marked to be removed when the process exits.
        if (file.exists() && !file.delete()) file.deleteOnExit();
    }

    /** SHA-256 del archivo en minúsculas, o cadena vacía si no puede leerlo. */
    static String sha256Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65_536];
            int read;
            while ((read = in.read(buf)) != -1) digest.update(buf, 0, read);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (Exception failed) {
            // An empty string never equals a 64-char hex digest, so an unreadable file always
            // counts as a mismatch.
            return "";
        }
    }
}
