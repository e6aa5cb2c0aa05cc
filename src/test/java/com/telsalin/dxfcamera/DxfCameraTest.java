package com.telsalin.dxfcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DxfCameraTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * Starts the activity, then advances the main looper by 200 ms so that camera frames are
     * delivered before the test's assertions.
     */
    private static DxfCamera startWithFrames(Intent intent) throws Exception {
        DxfCamera activity = Host.<DxfCamera>start(intent);
        Host.runFrames();
        return activity;
    }

    /**
     * Reads, by reflection, the bitmap that CameraBridgeViewBase last drew, because the view has
     * no getter for it. The denied-camera test relies on it still being null when no frame has
     * reached the view.
     */
    private static Bitmap shownFrame(DxfCamera activity) throws Exception {
        Field field = CameraBridgeViewBase.class.getDeclaredField("cacheBitmap");
        field.setAccessible(true);
        return (Bitmap) field.get(activity.findViewById(R.id.surface_view));
    }

    /**
     * Counts pure white pixels, the colour in which edges are drawn; the black background and any
     * grey are not counted.
     */
    private static int edgePixels(Bitmap frame) {
        int count = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (frame.getPixel(x, y) == 0xFFFFFFFF) count++;
            }
        }
        return count;
    }

    /**
     * Clicks the capture button, then drains the main looper so that the export and its toasts and
     * intents finish before the assertions.
     */
    private static void capture(Activity activity) {
        activity.findViewById(R.id.imageButton1).performClick();
        Host.idle();
    }

    @Test
    public void liveFramesShowTheEdgesForTheSeekBarThreshold() throws Exception {
        Host.grant(Manifest.permission.CAMERA);
        DxfCamera activity = startWithFrames(Host.launcher());
        Bitmap frame = shownFrame(activity);
        assertEquals(Host.WIDTH, frame.getWidth());
        // At the start value 250 only the white square's border is an edge
        assertEquals(4 * 29, edgePixels(frame));
        // (19,35) lies on the left border, one pixel outside the white area that starts at x=20,
        // while (35,35) lies inside the square, where no edge is drawn.
        assertEquals(0xFFFFFFFF, frame.getPixel(19, 35));
        assertEquals(0xFF000000, frame.getPixel(35, 35));

        ((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(100);
        // New frames must run before the new threshold shows. At threshold 100 the dim square's
        // border counts as well, which doubles the edge count from 4 × 29 = 116 to 232 white
        // pixels.
        Host.runFrames();
        assertEquals(8 * 29, edgePixels(shownFrame(activity)));
    }

    @Test
    public void nexus5xFramesAreTurned() throws Exception {
        // The model has to be set before the activity starts.
        ShadowBuild.setModel("Nexus 5X");
        Host.grant(Manifest.permission.CAMERA);
        Bitmap frame = shownFrame(startWithFrames(Host.launcher()));
        // With WIDTH 120 and HEIGHT 80, the border pixel (19,35) lands at (100,44), which is a
        // turn of 180 degrees, and (19,35) itself is then black.
        assertEquals(0xFFFFFFFF, frame.getPixel(Host.WIDTH - 1 - 19, Host.HEIGHT - 1 - 35));
        assertEquals(0xFF000000, frame.getPixel(19, 35));
    }

    @Test
    public void deniedCameraDeliversNoFrameToShowOrCapture() throws Exception {
        // Storage is granted but the camera is not, so the first permission request is for the
        // camera.
        Host.grant(WRITE);
        DxfCamera activity = startWithFrames(Host.launcher());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // With the camera denied, no frame reaches the view, and a capture writes nothing, so the
        // media scanner never gets a path.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        Host.runFrames();
        assertNull(shownFrame(activity));
        capture(activity);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void captureExportsTheEdgesAsDxfAndSharesIt() throws Exception {
        Host.grant(Manifest.permission.CAMERA, WRITE);
        DxfCamera activity = startWithFrames(Host.launcher());
        // Clicked without idling the looper, so the first export has not finished on the main
        // thread when the second capture arrives.
        activity.findViewById(R.id.imageButton1).performClick();
        // A second capture while the first export runs is ignored
        capture(activity);

        // Takes the one started activity, the share chooser; the assertNull below shows that the
        // ignored second capture started no second chooser.
        File file = Host.sharedDxf(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The default name is the prefix Dxf_Camera_output, four two-digit numeric fields and
        // .dxf.
        assertTrue(file.getName().matches("Dxf_Camera_output-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.dxf"));
        assertEquals(activity.getString(R.string.dxf_exported_to) + " " + file.getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        // The progress dialog fragment is gone once the export has finished.
        assertNull(activity.getFragmentManager().findFragmentByTag("ProgressDialog"));

        DxfFile dxf = new DxfFile(file);
        assertTrue(dxf.entities.contains("POLYLINE"));
        // With no colour setting stored, every group 62, in the layer table and on the polylines,
        // carries the default 7.
        assertTrue(dxf.values("62").stream().allMatch("7"::equals));
        for (double[] point : dxf.points) {
            // On the white square's border: x or y is 19 or 49, the other within 19..49
            boolean onSide = (point[0] == 19 || point[0] == 49) && point[1] >= 19 && point[1] <= 49;
            boolean onTopOrBottom = (point[1] == 19 || point[1] == 49) && point[0] >= 19 && point[0] <= 49;
            assertTrue(onSide || onTopOrBottom);
        }
    }

    @Test
    public void storageAskedForByButtonKeyAndMenuAndGrantedThroughTheDialogExports() throws Exception {
        Host.grant(Manifest.permission.CAMERA);
        DxfCamera activity = startWithFrames(Host.launcher());
        // Volume-up captures on key release: the down event alone asks for nothing, and the up
        // event asks for storage with request code 1.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The menu item and the button then ask again while storage is still not granted, and
        // nothing is exported.
        shadowOf(activity).clickMenuItem(R.id.CAPTURE_ID);
        capture(activity);
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        // Granting through the dialog carries out the pending export without another capture.
        Host.grantStorageInTheDialog(activity);
        assertTrue(Host.sharedDxf(activity).isFile());
    }

    @Test
    public void imageCaptureReturnsThePngAndTheDxfPath() throws Exception {
        Host.grant(Manifest.permission.CAMERA, WRITE);
        // The caller's output Uri is backed by an in-memory stream, so the PNG written to it can
        // be decoded below.
        Uri output = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.png"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(output, png);
        // Started with ACTION_IMAGE_CAPTURE, a capture finishes the activity with a result instead
        // of sharing the file.
        DxfCamera activity = startWithFrames(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        capture(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the DXF's location under the extra dxffile, as a plain file path.
        assertTrue(new File(shadowOf(activity).getResultIntent().getStringExtra("dxffile")).isFile());
        Bitmap image = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        assertEquals(Host.WIDTH, image.getWidth());
        // The saved image is the edge view, so the border pixel (19,35) is white.
        assertEquals(0xFFFFFFFF, image.getPixel(19, 35));
        // The result's data is the same PNG, for a caller that gave no EXTRA_OUTPUT
        Uri data = shadowOf(activity).getResultIntent().getData();
        assertEquals(Host.WIDTH, BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(data)).getWidth());
    }

    @Test
    public void openShowsTheLastExportOrSaysThereIsNone() throws Exception {
        Host.grant(Manifest.permission.CAMERA, WRITE);
        DxfCamera activity = startWithFrames(Host.launcher());
        // Before any export, the button and the menu item only toast that there is no file: two
        // toasts and no started activity.
        activity.findViewById(R.id.imageButton2).performClick();
        assertEquals(activity.getString(R.string.no_dxf), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.OPEN_ID);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        capture(activity);
        // sharedDxf has already taken the share chooser off the started-activity queue, so the
        // next two starts are the two VIEW intents, each with this FileProvider content Uri.
        String uri = "content://com.telsalin.dxfcamera.fileprovider/dxfcamera/" + Host.sharedDxf(activity).getName();
        activity.findViewById(R.id.imageButton2).performClick();
        shadowOf(activity).clickMenuItem(R.id.OPEN_ID);
        for (int i = 0; i < 2; i++) {
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("image/vnd.dxf", view.getType());
            assertEquals(uri, view.getData().toString());
        }
    }

    @Test
    public void aboutShowsTheReleaseAndThePrivacyText() throws Exception {
        DxfCamera activity = Host.<DxfCamera>start(Host.launcher());
        // The dialog message is the release line and the privacy string joined by CRLF.
        String about = "Dxf Camera Release 1.0.1\r\n" + activity.getString(R.string.privacy_info);
        activity.findViewById(R.id.imageButton3).performClick();
        AlertDialog fromButton = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(about, shadowOf(fromButton).getMessage().toString());
        shadowOf(activity).clickMenuItem(R.id.ABOUT_ID);
        // The menu and the button each build a new dialog rather than showing the same one again.
        assertNotEquals(fromButton, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(about, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsChangeTheNextExport() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pref_dxfLineColour", "White").commit();
        Host.grant(Manifest.permission.CAMERA, WRITE);
        DxfCamera activity = startWithFrames(Host.launcher());
        // A stored colour name is replaced by its number when the activity starts: White becomes
        // 7.
        assertEquals("7", prefs.getString("pref_dxfLineColour", null));

        activity.findViewById(R.id.imageButton4).performClick();
        // The settings activity is started from the intent that the button fired, so it resolves
        // through the manifest as a real launch does.
        SettingsActivity settings = Host.<SettingsActivity>start(shadowOf(activity).getNextStartedActivity());
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment.findPreference("pref_dxf_enable_smoothing"));
        ((ListPreference) fragment.findPreference("pref_dxfLineColour")).setValue("1");
        ((EditTextPreference) fragment.findPreference("pref_dxf_filename_prefix")).setText("Part");
        ((CheckBoxPreference) fragment.findPreference("pref_dxf_use_points")).setChecked(true);

        // Settings changed in the fragment take effect on the next export without restarting
        // DxfCamera: prefix Part, points instead of polylines and colour 1.
        capture(activity);
        File file = Host.sharedDxf(activity);
        assertTrue(file.getName().startsWith("Part-"));
        DxfFile dxf = new DxfFile(file);
        assertTrue(dxf.entities.stream().allMatch("POINT"::equals));
        assertTrue(dxf.values("62").stream().allMatch("1"::equals));
    }
}
