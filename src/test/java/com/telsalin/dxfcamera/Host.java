/*
 * Test harness shared by the Robolectric tests and StartApp. setUp fixes the storage roots, the
 * background executor and the camera image; start resolves an activity and drives it through its
 * lifecycle; grant and grantStorageInTheDialog play the user's permission answers; runFrames and
 * idle advance the main looper; and sharedDxf reads the exported file back from the share chooser.
 * setUp must run before start, because it sets the camera.image property and the storage roots
 * that the run uses.
 */
package com.telsalin.dxfcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part for the tests and the start: starts an activity as Android does, through
 * the manifest's intent filters, grants permissions as the user does and lets camera frames run.
 */
final class Host {
    /**
     * Size of edgeImage(), and so of every camera frame in the tests.
     */
    static final int WIDTH = 120, HEIGHT = 80;

    /**
     * Lays storage out as a device does: one external storage, with Documents inside, for the
     * whole run, as FileProvider keeps the root that it first finds. Runs exports at once and
     * points the stand-in camera at edgeImage().
     */
    static void setUp() throws IOException {
        // A fixed folder under target, so files from one test remain for the next and the
        // FileProvider root never changes within a run.
        Path storage = Paths.get("target", "storage").toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // AsyncTask background work runs on the calling thread, so the background part of an
        // export completes within the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        System.setProperty("camera.image", edgeImage().getPath());
    }

    static Intent launcher() {
        // setPackage limits resolution to this app's own activities.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts the activity as Android does: one that finishes in onCreate is destroyed, not resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // Resolves the activity through the manifest's intent filters; an intent that matches no
        // filter gives null here and fails on the next line.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(info.activityInfo.name), intent).create();
        // Create always runs first. An activity that called finish in onCreate is then destroyed;
        // any other is taken through start, postCreate and resume, made visible and given window
        // focus.
        return (controller.get().isFinishing() ? controller.destroy() : controller.start().postCreate(null).resume().visible().windowFocusChanged(true)).get();
    }

    static void grant(String... permissions) {
        // Grants at application level, so the activity's permission checks see the permissions
        // before it asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static void runFrames() {
        // Advances the main looper clock by 200 ms and runs every task that falls due in that
        // span, so timed frame deliveries happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void idle() {
        // Runs only the tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity's storage request (code 1) as the user does who grants it in the dialog. */
    static void grantStorageInTheDialog(Activity activity) {
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Clears earlier started intents so that the share chooser which the grant triggers is the
        // next intent that sharedDxf reads.
        shadowOf(activity).clearNextStartedActivities();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grants first and then delivers the result, as Android does after the user's tap, so the
        // activity's own permission check agrees with the result.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    /** The DXF file that the share chooser, the activity's last start, offers. */
    static File sharedDxf(Activity activity) {
        // Consumes the next started intent, so each call takes the next one; it must be a chooser
        // wrapping an ACTION_SEND of the DXF file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/x-dxf", share.getType());
        String name = share.getStringExtra(Intent.EXTRA_SUBJECT);
        assertEquals("content://com.telsalin.dxfcamera.fileprovider/dxfcamera/" + name,
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The subject gives the file name, which maps back to Documents/dxfcamera on the shared
        // storage root.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "dxfcamera/" + name);
    }

    /**
     * A black PNG with a white square (20..49, 20..49), whose edges pass any threshold, and a dim
     * square (70..99, 20..49), whose edges pass only thresholds below 160.
     */
    static File edgeImage() throws IOException {
        // ARGB pixels are stored row by row at index y*WIDTH+x; for example (35,35) is index 4235,
        // a white pixel.
        int[] pixels = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                boolean square = y >= 20 && y < 50 && x >= 20 && x < 50;
                boolean dimSquare = y >= 20 && y < 50 && x >= 70 && x < 100;
                pixels[y * WIDTH + x] = square ? 0xFFFFFFFF : dimSquare ? 0xFF282828 : 0xFF000000;
            }
        }
        // Written to the cache folder and overwritten on every call.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "edges.png");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
