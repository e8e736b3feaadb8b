package com.evlavex.consultor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.ShopServer;

/** The shop-server stand-in on a copy of stubs/shop.json (tests may edit it), and AppPrefs set up for it. */
final class TestShop {

    final Path data;
    private final ShopServer server;

    private TestShop(Path data) throws IOException {
        this.data = data;
        server = ShopServer.start(0, data);
    }

    static TestShop start() throws IOException {
        Path dir = Files.createTempDirectory("shop");
        Files.createDirectories(dir.resolve("img"));
        for (File img : new File("stubs/img").listFiles()) Files.copy(img.toPath(), dir.resolve("img").resolve(img.getName()));
        Files.copy(Paths.get("stubs/shop.json"), dir.resolve("shop.json"));
        return new TestShop(dir.resolve("shop.json"));
    }

    int port() {
        return server.port();
    }

    String base() {
        return "http://127.0.0.1:" + port();
    }

    /** Saves this server in the settings, in the given mode, with a licence validation recorded or not. */
    AppPrefs configure(String mode, String token, boolean licensed) {
        AppPrefs prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        prefs.setDeviceMode(mode);
        prefs.save(base(), token, true);
        if (licensed) prefs.markLicenseOk();
        return prefs;
    }

    void edit(String from, String to) throws IOException {
        String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        if (!text.contains(from)) fail("not in the data file: " + from);
        Files.write(data, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    void stop() {
        server.stop();
    }

    /** A photo was loaded into the view (setImageBitmap(null) leaves an empty BitmapDrawable). */
    static boolean showsPhoto(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached in 10 s");
    }
}
