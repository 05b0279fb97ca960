/*
 * Copies files onto the emulated external storage, runs the main looper until a condition is met,
 * and reads or photographs a view tree. Every method is static and the class cannot be
 * instantiated. Tests call placeStorage before start() when the app should find files on storage,
 * and call idleUntil wherever a network answer has to reach the UI.
 */
package hu.ixsazo.backstagemobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * What a device gives the app on the Robolectric host: its external storage, a main looper that
 * runs while network answers arrive, and a screen that can be read and photographed.
 */
public final class Device {
    private Device() {
    }

    /**
     * Copies a folder onto the device's external storage. "/sdcard/" in its .properties files
     * stands for that storage and is replaced with its path.
     */
    public static void placeStorage(File folder) throws IOException {
        File storage = Environment.getExternalStorageDirectory();
        // Files.walk yields the root first and then each directory before its contents, so every
        // directory is created before files are written into it. The root's relative path is
        // empty, so the root maps onto the storage directory itself.
        for (File from : Files.walk(folder.toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
            File to = new File(storage, folder.toPath().relativize(from.toPath()).toString());
            if (from.isDirectory()) {
                to.mkdirs();
            } else if (from.getName().endsWith(".properties")) {
                String text = new String(Files.readAllBytes(from.toPath()), StandardCharsets.UTF_8);
                // Example: a line holding "/sdcard/backstage/client.p12" is rewritten to the
                // storage path followed by "/backstage/client.p12".
                Files.write(to.toPath(), text.replace("/sdcard/", storage.getPath() + "/").getBytes(StandardCharsets.UTF_8));
            } else {
                // REPLACE_EXISTING lets a second placement overwrite files from the first.
                Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Gives the media player every sound it is asked to play (zxing's beep), as a device's
     * speaker would.
     */
    public static void speaker() {
        // Every data source gets an empty MediaInfo, so no sound the app sets is left without
        // media info in Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Runs the main looper until the condition holds; false when it did not within the time.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The looper is idled before each check, so the condition sees the UI after all queued
            // work has run.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The timeout is checked only after the condition, so a condition met on the last pass
            // still returns true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The 10 ms pause gives other threads time to post their answers.
            Thread.sleep(10);
        }
    }

    /**
     * The texts of the views that are shown, in layout order.
     */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also counts hidden ancestors. A hidden view therefore returns an empty list, and
        // its children are never visited.
        if (!view.isShown()) {
            return texts;
        }
        // Buttons are TextViews, so their labels are included. Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in index order, which gives the layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Draws the root at its current laid-out size into an ARGB bitmap and writes it as PNG; PNG is
     * lossless, so the quality of 100 has no effect. A view that has not been laid out has zero
     * width, and createBitmap rejects that.
     */
    public static void screenshot(View root, File png) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
