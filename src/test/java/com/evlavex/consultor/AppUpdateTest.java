package com.evlavex.consultor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.UpdatePortal;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private static final String APK_URL = "https://updates.example/evlavex/apps/download/consultor-10.apk";
    private Path dir;
    private UpdatePortal portal;
    private byte[] apk;

    @Before
    public void startPortal() throws Exception {
        dir = Files.createTempDirectory("portal");
        for (String name : new String[] {"release.json", "consultor-10.apk", "server.p12"}) {
            Files.copy(Paths.get("stubs", name), dir.resolve(name));
        }
        apk = Files.readAllBytes(dir.resolve("consultor-10.apk"));
        portal = UpdatePortal.start(443, dir.resolve("release.json"));
        // AppUpdater's statics outlive a test: no dialog open, no check made.
        setStatic("showing", false);
        setStatic("lastCheck", 0L);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = AppUpdater.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.append(texts(group.getChildAt(i)));
        }
        return all.toString();
    }

    private static AlertDialog awaitDialog() {
        TestShop.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsUpdateButtonDownloadsAndInstallsANewerRelease() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        String release = new String(Files.readAllBytes(dir.resolve("release.json")), StandardCharsets.UTF_8);
        Files.write(dir.resolve("release.json"), release.replace("\"version_code\": 10", "\"version_code\": 9")
                .getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.update_button).performClick();
        TestShop.await(() -> "La aplicación está al día.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());

        Files.write(dir.resolve("release.json"), release.getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.update_button).performClick();
        AlertDialog dialog = awaitDialog();
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Versión nueva: 1.6.0"));
        assertTrue(shown, shown.contains("Búsqueda de productos más rápida."));
        assertTrue(shown, shown.contains("Descarga de 0.0\u00a0MB"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestShop.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        assertEquals("package:com.evlavex.consultor", permission.getDataString());
        File saved = new File(activity.getCacheDir(), "evlavex_updates/consultor-10.apk");
        assertTrue(Arrays.equals(apk, Files.readAllBytes(saved.toPath())));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.evlavex.consultor.fileprovider/updates/consultor-10.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void kioskCheckShowsTheDialogAndClosesItAfterAMinuteUntouched() {
        Robolectric.buildActivity(KioskActivity.class).setup();
        AlertDialog dialog = awaitDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Versión nueva: 1.6.0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void portalDownShowsTheFailureDialog() {
        portal.stop();
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.update_button).performClick();
        String shown = texts(awaitDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("No se pudo consultar si hay una versión nueva."));
    }

    private File fetch(File target, long size, String sha, List<Long> progress) throws Exception {
        return new InstallerDownload().attempts(1).backoff(n -> 0).fetch(new URL(APK_URL), target, size, sha,
                new InstallerDownload.Listener() {
                    @Override public void onProgress(long done, long total) { progress.add(done); }
                    @Override public void onRetry(int attempt) { }
                });
    }

    @Test
    public void downloadResumesFromItsPartFile() throws Exception {
        File target = dir.resolve("out.apk").toFile();
        Files.write(Paths.get(target + ".part"), Arrays.copyOf(apk, 29_000));
        List<Long> progress = new ArrayList<>();
        String sha = InstallerDownload.sha256Of(dir.resolve("consultor-10.apk").toFile());
        File done = fetch(target, apk.length, sha, progress);
        assertTrue(Arrays.equals(apk, Files.readAllBytes(done.toPath())));
        assertFalse(new File(target + ".part").exists());
        // A resumed download never reports less than the part it started from.
        for (long p : progress) assertTrue(progress.toString(), p >= 29_000);
    }

    @Test
    public void downloadRefusesAStaleOrWrongOrOversizedFile() throws Exception {
        File target = dir.resolve("out.apk").toFile();
        // A .part of another file: If-Range doesn't match, the portal sends the whole file (200),
        // which replaces the part; its hash isn't the published one, so it is refused and deleted.
        Files.write(Paths.get(target + ".part"), new byte[29_000]);
        String other = "ab".repeat(32);
        List<Long> progress = new ArrayList<>();
        try {
            fetch(target, apk.length, other, progress);
            fail();
        } catch (InstallerDownload.Failure e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("La huella SHA-256"));
        }
        assertTrue(progress.toString(), progress.get(0) == 29_000 && progress.get(1) < 29_000);
        assertFalse(target.exists() || new File(target + ".part").exists());
        try {
            fetch(target, apk.length - 1, other, new ArrayList<>());
            fail();
        } catch (InstallerDownload.Failure e) {
            assertTrue(e.getMessage(), e.getMessage().contains("más datos de los publicados"));
        }
        assertFalse(target.exists());
    }

    @Test
    public void parseAcceptsOnlyANewerVerifiedReleaseFromThePortal() throws Exception {
        String good = "{\"ok\":true,\"update_available\":true,\"release\":{\"package_name\":\"com.evlavex.consultor\","
                + "\"version_code\":10,\"version_name\":\"1.6.0\",\"file_size\":30000,\"sha256\":\"" + "AB".repeat(32)
                + "\",\"download_url\":\"" + APK_URL + "\"}}";
        AppUpdater.Release release = AppUpdater.parse(new JSONObject(good), "com.evlavex.consultor", 9);
        assertEquals("ab".repeat(32), release.sha256);
        assertNull(AppUpdater.parse(new JSONObject("{\"ok\":true,\"update_available\":false}"), "x", 9));
        String[][] bad = {
            {"\"ok\":true", "\"ok\":false"},
            {"com.evlavex.consultor", "com.other"},
            {":10", ":9"},
            {"\"1.6.0\"", "\"\""},
            {"AB".repeat(32), "AB".repeat(31) + "A"},
            {"30000", "0"},
            {"30000", "536870913"},
            {"https://updates.example", "http://updates.example"},
            {"https://updates.example", "https://evil.example"},
            {"https://updates.example", "https://updates.example:8443"},
            {"/evlavex/apps/download/", "/other/"},
        };
        for (String[] change : bad) {
            try {
                AppUpdater.parse(new JSONObject(good.replace(change[0], change[1])), "com.evlavex.consultor", 9);
                fail(change[1]);
            } catch (InstallerDownload.Failure expected) {
                // refused
            }
        }
    }
}
