/*
 * Tests the ImageToDxf activity, which other apps reach by sharing an image. share builds an
 * ACTION_SEND with a file Uri and starts it through Host, and shown reads the bitmap that the
 * activity displays. The tests check that the edge threshold follows the seek bar, that the export
 * reaches the share chooser whether or not storage was granted beforehand, and that any other
 * launch finishes at once.
 */
package com.telsalin.dxfcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageToDxfTest {
    private ImageToDxf share(File image) throws Exception {
        // The type image/png must match a manifest filter, or Host.start cannot resolve the
        // intent.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        return Host.<ImageToDxf>start(share);
    }

    private static Bitmap shown(ImageToDxf activity) {
        ImageView view = activity.findViewById(R.id.imageViewProcessableImage);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void sharedImageShowsItsEdgesAndExportsThem() throws Exception {
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageToDxf activity = share(Host.edgeImage());
        // At the start value 250 the dim square has no edges
        assertEquals(0xFFFFFFFF, shown(activity).getPixel(19, 35));
        // (69,35) is the dim square's left border, one pixel left of x=70.
        assertEquals(0xFF000000, shown(activity).getPixel(69, 35));

        SeekBar seekBar = activity.findViewById(R.id.seekBarImageNoise);
        seekBar.setProgress(100);
        // The listener is called by hand, as a user lifting a finger would trigger it, because
        // setProgress does not call onStopTrackingTouch.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(0xFFFFFFFF, shown(activity).getPixel(69, 35));

        activity.findViewById(R.id.ProcessImageButton).performClick();
        Host.idle();
        DxfFile dxf = new DxfFile(Host.sharedDxf(activity));
        assertTrue(dxf.entities.contains("POLYLINE"));
        // Points at x 19 and x 69 show that the borders of both squares were exported at threshold
        // 100.
        assertTrue(dxf.points.stream().anyMatch(point -> point[0] == 19));
        assertTrue(dxf.points.stream().anyMatch(point -> point[0] == 69));
    }

    @Test
    public void storageGrantedThroughTheDialogStartsTheExport() throws Exception {
        // No permission is granted, so the click only asks for storage, and the answer in the
        // dialog starts the export.
        ImageToDxf activity = share(Host.edgeImage());
        activity.findViewById(R.id.ProcessImageButton).performClick();
        Host.grantStorageInTheDialog(activity);
        assertTrue(Host.sharedDxf(activity).isFile());
    }

    @Test
    public void anyOtherLaunchOrAnUnreadableImageFinishes() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), ImageToDxf.class);
        // Built directly rather than through Host.start, which resolves only through filters; an
        // ACTION_VIEW start must finish in onCreate.
        assertTrue(Robolectric.buildActivity(ImageToDxf.class, view).create().get().isFinishing());
        // A shared Uri whose file does not exist also ends in finish, and Host.start then destroys
        // the activity.
        assertTrue(share(new File("missing.png")).isFinishing());
    }
}
