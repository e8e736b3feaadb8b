/*
 * Asks a remote endpoint whether a newer build of this app exists, checks the published release,
 * and offers a dialog that downloads and installs it. maybeCheck (throttled) and checkNow (manual,
 * reports every outcome) both run fetchLatest on one background thread. parse rejects any release
 * whose package, version code, hash format, size or download origin fails, and results are posted
 * to the main thread. The static showing flag allows only one UpdateDialog at a time. The dialog
 * hands the download and hash check to InstallerDownload, then installs through a FileProvider
 * URI, first waiting for the install permission if needed.
 */
package com.evlavex.consultor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Actualizador propio: consulta la versión publicada, descarga el APK con
 * verificación SHA-256 y lo instala al tocar [Actualizar].
 */
public final class AppUpdater {

    /**
     * A release's download URL must share this protocol, host and port; see parse.
     */
    private static final String BASE_URL = BuildConfig.UPDATE_BASE_URL;
    private static final String APP_KEY = "consultor";
    private static final String APP_NAME = "EVLAVEX Consultor de Productos";
    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes; a release declaring a larger file is rejected.
     */
    private static final long MAX_BYTES = 512L * 1024L * 1024L;

    /**
     * One thread runs both version checks and downloads, so a download queued behind a running
     * check waits for it to finish.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Time of the last automatic check in ms. 0 means none, so the next maybeCheck runs
     * immediately.
     */
    private static long lastCheck = 0L;
    /**
     * True while an UpdateDialog is open; only UpdateDialog.finish() clears it.
     */
    private static boolean showing = false;

    private AppUpdater() {}

    /** Revisa si hay versión nueva (a lo sumo cada 3 h) y muestra aviso, solo si hay. */
    public static void maybeCheck(Activity activity, boolean kiosk) {
        long now = System.currentTimeMillis();
        // Skips while a dialog is open or within 3 h (10,800,000 ms) of the last check. A check at
        // t = 0 blocks automatic checks until t = 10,800,000.
        if (showing || (lastCheck > 0 && now - lastCheck < 3 * 60 * 60 * 1000L)) return;
        // Set before the fetch starts, so calls made while it runs are already throttled. A check
        // that finds no update leaves it set, so the next try waits the full 3 h.
        lastCheck = now;
        Context app = activity.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                Release release = fetchLatest(app);
                if (release != null) {
                    // The Activity is checked for finishing or destroyed in show() before it is
                    // used.
                    MAIN.post(() -> show(activity, release, kiosk));
                }
            } catch (Exception ignored) {
                // Error al consultar: la siguiente llamada vuelve a intentar.
                lastCheck = 0L;
            }
        });
    }

    /** Revisión manual: si no hay versión nueva, avisa. */
    public static void checkNow(Activity activity) {
        // No time throttle here, only the open-dialog guard.
        if (showing) return;
        Toast.makeText(activity, "Buscando versión nueva…", Toast.LENGTH_SHORT).show();
        Context app = activity.getApplicationContext();
        EXECUTOR.execute(() -> {
            Release release = null;
            // Starts as the generic message and is cleared only on success, so any other exception
            // keeps it.
            String failure = "No se pudo consultar si hay una versión nueva. Revise la conexión e intente de nuevo.";
            try {
                release = fetchLatest(app);
                failure = null;
            } catch (InstallerDownload.Failure e) {
                // Failure messages from parse or the status check reach the user unchanged.
                failure = e.getMessage();
            } catch (Exception ignored) {
                // Se conserva el mensaje genérico de error.
            }
            Release found = release;
            String message = failure;
            MAIN.post(() -> {
                // The user may have left the screen while the request ran.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (found != null) {
                    // Also counts as an automatic check, so maybeCheck waits 3 h before asking
                    // again.
                    lastCheck = System.currentTimeMillis();
                    // kiosk is false here, so an update found manually never closes itself.
                    show(activity, found, false);
                } else if (message != null) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Actualización")
                            .setMessage(message)
                            .setPositiveButton("Cerrar", null)
                            .show();
                } else {
                    // Reached only when fetchLatest returned null, meaning the server reported no
                    // newer release.
                    Toast.makeText(activity, "La aplicación está al día.", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    static long installedCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode exists from API 28; older releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    static Release fetchLatest(Context context) throws Exception {
        String pkg = context.getPackageName();
        long versionCode = installedCode(context);
        String endpoint = BASE_URL + "/evlavex/apps/api/v1/" + APP_KEY
                + "/latest?package_name=" + URLEncoder.encode(pkg, "UTF-8")
                + "&version_code=" + versionCode;
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the 200 check below instead of
            // leading to another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "EVLAVEX-Mobile-Updater/2");
            // Any status other than 200 becomes a Failure whose message checkNow shows.
            if (connection.getResponseCode() != 200) {
                throw new InstallerDownload.Failure("No fue posible consultar la versión publicada.");
            }
            String raw;
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                // The whole body is buffered and decoded as UTF-8. A malformed JSON body throws,
                // which checkNow reports with its generic message.
                raw = output.toString("UTF-8");
            }
            return parse(new JSONObject(raw), pkg, versionCode);
        } finally {
            // Runs on both the success and the failure path.
            connection.disconnect();
        }
    }

    // Valida identidad, versión, hash y origen de la descarga antes de aceptar la publicación.
    static Release parse(JSONObject root, String packageName, long installedCode)
            throws InstallerDownload.Failure {
        // A missing or false "ok" is an error. A valid reply with update_available false returns
        // null, meaning up to date.
        if (!root.optBoolean("ok", false)) {
            throw new InstallerDownload.Failure("El portal devolvió una respuesta de actualización inválida.");
        }
        if (!root.optBoolean("update_available", false)) return null;
        JSONObject data = root.optJSONObject("release");
        if (data == null) {
            throw new InstallerDownload.Failure("La publicación no contiene una versión.");
        }
        Release release = new Release();
        release.versionName = data.optString("version_name", "");
        release.versionCode = data.optLong("version_code", 0);
        release.mandatory = data.optBoolean("mandatory", false);
        release.notes = data.optString("release_notes", "").trim();
        release.fileSize = data.optLong("file_size", 0);
        // Lower-cased before the regex check below, so an upper-case hex hash is still accepted.
        release.sha256 = data.optString("sha256", "").toLowerCase(Locale.ROOT);
        release.downloadUrl = data.optString("download_url", "");

        boolean official;
        try {
            URL raw = new URL(release.downloadUrl);
            URL base = new URL(BASE_URL);
            // URL.getPort() returns -1 when no port is written, so "host:443" does not match a
            // base URL without an explicit port. The path must also start with the download
            // prefix.
            official = raw.getProtocol().equals(base.getProtocol())
                    && raw.getHost().equalsIgnoreCase(base.getHost())
                    && raw.getPort() == base.getPort()
                    && raw.getPath().startsWith("/evlavex/apps/download/");
        } catch (Exception ignored) {
            // A missing or malformed download_url counts as not official, so the release is
            // rejected.
            official = false;
        }
        // Every condition must pass. With installed code 9, a release coded 9 is rejected, as is a
        // 63-character hash or a file size of 0 or above MAX_BYTES.
        if (!packageName.equals(data.optString("package_name", ""))
                || release.versionCode <= installedCode
                || release.versionName.isEmpty()
                || !release.sha256.matches("^[a-f0-9]{64}$")
                || release.fileSize <= 0
                || release.fileSize > MAX_BYTES
                || !official) {
            throw new InstallerDownload.Failure("La publicación no superó la validación de identidad y versión.");
        }
        return release;
    }

    /**
     * Plain holder filled only by parse, so every instance callers receive has already passed its
     * checks.
     */
    static final class Release {
        String versionName;
        long versionCode;
        boolean mandatory;
        String notes;
        long fileSize;
        String sha256;
        String downloadUrl;
    }

    /**
     * One minute; used only for non-mandatory updates in kiosk mode.
     */
    private static final long KIOSK_AUTO_CLOSE_MS = 60_000;

    /**
     * Converts density-independent pixels to pixels, truncated toward zero.
     */
    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Binary megabytes with one decimal and a non-breaking space: 15,728,640 bytes gives "15.0
     * MB".
     */
    private static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1f\u00a0MB", bytes / 1_048_576d);
    }

    private static void show(Activity activity, Release release, boolean kiosk) {
        if (showing || activity.isFinishing() || activity.isDestroyed()) return;
        // Set before the dialog opens; UpdateDialog.finish() resets it on dismissal.
        showing = true;
        new UpdateDialog(activity, release, kiosk).open();
    }

    /**
     * Holds one dialog's widgets and download state. Everything except the download listener
     * callbacks runs on the main thread.
     */
    private static final class UpdateDialog {

        private final Activity activity;
        private final Release release;
        private final boolean kiosk;
        private AlertDialog dialog;
        private ProgressBar bar;
        private TextView statusText;
        private TextView sizeText;
        /**
         * The verified download, null until it completes. While null the positive button
         * downloads; once set, it installs.
         */
        private File apk;
        /**
         * True during a download; blocks auto-close and the "Más tarde" button.
         */
        private boolean busy = false;
        /**
         * Set when install() sends the user to the permission screen, so the next resume of this
         * activity retries.
         */
        private boolean waitingPermission = false;
        /**
         * Volatile because the download thread writes it in the listener while download() resets
         * it on the main thread.
         */
        private volatile int lastPercent = -1;
        private Application.ActivityLifecycleCallbacks lifecycle;

        UpdateDialog(Activity activity, Release release, boolean kiosk) {
            this.activity = activity;
            this.release = release;
            this.kiosk = kiosk;
        }

        void open() {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(activity, 22), dp(activity, 8), dp(activity, 22), 0);

            // A 1920-pixel-tall screen caps the notes area at 806 pixels; longer notes scroll.
            final int maxNotesHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.42f);
            // Measuring with AT_MOST lets short notes wrap tightly while long ones stop at the
            // cap.
            ScrollView scroll = new ScrollView(activity) {
                @Override
                protected void onMeasure(int widthSpec, int heightSpec) {
                    super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(
                            maxNotesHeight, View.MeasureSpec.AT_MOST));
                }
            };
            LinearLayout notes = new LinearLayout(activity);
            notes.setOrientation(LinearLayout.VERTICAL);
            TextView intro = new TextView(activity);
            intro.setText(release.mandatory
                    ? "Esta versión de " + APP_NAME + " es necesaria para seguir trabajando con el sistema."
                    : "Hay una versión nueva de " + APP_NAME + ". Toque «Actualizar»: se descarga y se instala sola.");
            intro.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            notes.addView(intro);
            if (!release.notes.isEmpty()) {
                TextView label = new TextView(activity);
                label.setText("QUÉ CAMBIÓ");
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                label.setAllCaps(true);
                label.setLetterSpacing(0.06f);
                label.setPadding(0, dp(activity, 14), 0, dp(activity, 4));
                notes.addView(label);
                TextView body = new TextView(activity);
                body.setText(release.notes);
                body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                notes.addView(body);
            }
            scroll.addView(notes);
            layout.addView(scroll, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            sizeText = new TextView(activity);
            sizeText.setText("Descarga de " + mb(release.fileSize));
            sizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            sizeText.setPadding(0, dp(activity, 10), 0, 0);
            layout.addView(sizeText);

            bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            bar.setVisibility(View.GONE);
            layout.addView(bar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 18)));

            statusText = new TextView(activity);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            statusText.setVisibility(View.GONE);
            layout.addView(statusText);

            // Not cancelable, so back presses and outside taps cannot close it. The null click
            // listeners are replaced after show().
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle("Versión nueva: " + release.versionName)
                    .setView(layout)
                    .setCancelable(false)
                    .setPositiveButton("Actualizar", null);
            // A mandatory release offers no way to postpone.
            if (!release.mandatory) {
                builder.setNegativeButton("Más tarde", null);
            }
            dialog = builder.create();
            // Every dismissal, including the one triggered when the activity is destroyed, passes
            // through finish().
            dialog.setOnDismissListener(d -> finish());
            dialog.show();
            watchLifecycle();

            // Buttons exist only after show(). Replacing the listener stops AlertDialog from
            // closing on tap, so the dialog stays up during the download.
            positive().setOnClickListener(v -> {
                // The first tap cancels the kiosk auto-close for good.
                MAIN.removeCallbacks(autoClose);
                if (apk == null) download(); else install();
            });
            Button neg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (neg != null) neg.setOnClickListener(v -> {
                // Ignored while busy; setBusy also disables this button.
                if (!busy) dialog.dismiss();
            });
            if (kiosk && !release.mandatory) {
                // In kiosk mode, an untouched non-mandatory dialog closes itself after a minute.
                MAIN.postDelayed(autoClose, KIOSK_AUTO_CLOSE_MS);
            }
        }

        private Button positive() {
            return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        }

        private final Runnable autoClose = this::closeIfIdle;

        private void closeIfIdle() {
            // Never closes during a download or while a verified file waits to be installed.
            if (busy || apk != null) return;
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }

        private void setBusy(boolean value) {
            busy = value;
            // Needs the dialog already shown, since positive() returns null before that.
            positive().setEnabled(!value);
            Button neg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (neg != null) neg.setEnabled(!value);
        }

        private void status(String message, boolean bad) {
            // A null message hides the line. Bad messages show in red, others in gray.
            statusText.setVisibility(message == null ? View.GONE : View.VISIBLE);
            statusText.setText(message);
            statusText.setTextColor(Color.parseColor(bad ? "#B42318" : "#6B7280"));
        }

        private void download() {
            setBusy(true);
            sizeText.setVisibility(View.GONE);
            bar.setVisibility(View.VISIBLE);
            bar.setProgress(0);
            lastPercent = -1;
            status("Descargando…", false);

            File directory = new File(activity.getCacheDir(), "evlavex_updates");
            directory.mkdirs();
            File target = new File(directory, "consultor-" + release.versionCode + ".apk");
            // Deletes files left from other versions. The target and its ".part" companion for
            // this version are kept.
            File[] old = directory.listFiles();
            if (old != null) {
                for (File file : old) {
                    if (!file.getPath().equals(target.getPath())
                            && !file.getPath().equals(target.getPath() + ".part")) {
                        file.delete();
                    }
                }
            }

            // Runs on the shared executor; every UI change from it is posted to MAIN.
            EXECUTOR.execute(() -> {
                try {
                    File ready = new InstallerDownload().fetch(
                            new URL(release.downloadUrl), target, release.fileSize, release.sha256,
                            new InstallerDownload.Listener() {
                                @Override
                                public void onProgress(long received, long total) {
                                    // Integer percent of the declared total: 5,242,880 of
                                    // 20,971,520 bytes gives 25.
                                    int percent = (int) ((received * 100L) / total);
                                    // Posts only when the whole percent changes, so a download
                                    // makes at most about a hundred UI updates.
                                    if (percent != lastPercent) {
                                        lastPercent = percent;
                                        MAIN.post(() -> {
                                            bar.setProgress(percent);
                                            status("Descargando " + percent + "\u00a0% de " + mb(total), false);
                                        });
                                    }
                                }

                                @Override
                                public void onRetry(int attempt) {
                                    // Captures the last reached percent (0 if none) before the
                                    // reset. The reset to -1 makes the next onProgress post even
                                    // if the percent is unchanged.
                                    int keptPercent = Math.max(lastPercent, 0);
                                    lastPercent = -1;
                                    MAIN.post(() -> status("Se cortó la conexión: sigue donde quedó ("
                                            + keptPercent + "\u00a0%)\u2026", false));
                                }
                            });
                    // On success the button switches to install and the installer starts right
                    // away.
                    MAIN.post(() -> {
                        apk = ready;
                        positive().setText("Instalar");
                        setBusy(false);
                        install();
                    });
                } catch (InstallerDownload.Failure e) {
                    // Failure messages are shown unchanged, other errors get the generic one. apk
                    // stays null, so the next tap downloads again.
                    MAIN.post(() -> failed(e.getMessage()));
                } catch (Exception e) {
                    MAIN.post(() -> failed("No fue posible descargar la actualización. Revise la conexión e intente de nuevo."));
                }
            });
        }

        private void failed(String message) {
            bar.setVisibility(View.GONE);
            setBusy(false);
            status(message, true);
        }

        /**
         * Before API 26 there is no per-app permission; from then on the app must be allowed to
         * request package installs.
         */
        private boolean canInstall() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || activity.getPackageManager().canRequestPackageInstalls();
        }

        private void install() {
            if (apk == null || activity.isFinishing() || activity.isDestroyed()) return;
            bar.setVisibility(View.GONE);
            // Without permission, opens this app's unknown-sources settings and returns. The
            // lifecycle callback resumes the install when the user comes back with it granted.
            if (!canInstall()) {
                waitingPermission = true;
                status("Active «Permitir de esta fuente» para " + APP_NAME
                        + " y vuelva: la instalación sigue sola.", true);
                try {
                    activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) {
                    status("No se pudo abrir el permiso de instalación. "
                            + "Actívelo en Ajustes de Android y toque «Instalar».", true);
                }
                return;
            }
            try {
                // The authority is the package name plus ".fileprovider". If no matching
                // FileProvider covers the cache path, this throws and the catch shows the error.
                Uri uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", apk);
                // The read grant lets the system installer open the content URI.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                status("Siga las indicaciones del instalador de Android.", false);
            } catch (Exception e) {
                status("Android no pudo abrir el instalador. Toque «Instalar» para intentar de nuevo.", true);
            }
        }

        private void watchLifecycle() {
            // Prevents registering the callbacks twice.
            if (lifecycle != null) return;
            lifecycle = new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityResumed(Activity a) {
                    // Reacts only to this dialog's activity, and only once permission is actually
                    // granted.
                    if (a == activity && waitingPermission && canInstall()) {
                        waitingPermission = false;
                        MAIN.postDelayed(UpdateDialog.this::install, 350);
                    }
                }
                @Override public void onActivityDestroyed(Activity a) {
                    // Dismissing runs finish(), which unregisters these callbacks and clears
                    // showing.
                    if (a == activity && dialog != null) dialog.dismiss();
                }
                @Override public void onActivityCreated(Activity a, Bundle b) { }
                @Override public void onActivityStarted(Activity a) { }
                @Override public void onActivityPaused(Activity a) { }
                @Override public void onActivityStopped(Activity a) { }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            };
            // Registered on the Application, so the callbacks outlive the activity unless finish()
            // removes them.
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        }

        private void finish() {
            // Clears the global flag so later checks can open a new dialog, cancels any pending
            // auto-close and drops the lifecycle callbacks.
            showing = false;
            MAIN.removeCallbacks(autoClose);
            if (lifecycle != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
                lifecycle = null;
            }
        }
    }
}
