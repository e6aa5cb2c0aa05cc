/*
 * Static, stateless bitmap helpers. decodeSampled reads a whole image stream and decodes it
 * downsampled by a power of two toward a requested size. matToBitmap turns a single-channel OpenCV
 * Mat into an ARGB_8888 bitmap. bitmapToPng encodes a bitmap as PNG bytes, and savePng writes
 * those bytes to a file.
 */
package com.telsalin.dxfcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class BitmapUtils {

    /**
     * Returns 1 when the image fits within the request on both sides. Otherwise it doubles the
     * sample size while both half-dimensions divided by it still exceed the request. Example: a
     * 4000x3000 image with a 1000x700 request has halves of 2000x1500. At size 1, 1500>700 and
     * 2000>1000, so the size becomes 2. At size 2, 1000>1000 fails, so 2 is returned and the image
     * decodes at 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampled(InputStream is, int reqWidth, int reqHeight) {
        Bitmap bm = null;
        // Starts empty and grows to twice the needed length whenever a chunk does not fit; only
        // the first off bytes are valid. Example: 1024-byte chunks give 2048, then 6144 when the
        // third chunk needs 3072.
        byte[] bp = new byte[0];
        try {
            byte[] tba = new byte[1024];
            int off = 0, k = 0;

            // Reads until end of stream and does not close the stream; the caller does that.
            while ((k = is.read(tba)) > -1) {
                if (k != 0) {
// Do we need to expand the array?
                    if (off + k > bp.length) {
// Expand array
                        byte[] bpNew = new byte[(off + k) * 2];
// Copy current array
                        System.arraycopy(bp, 0, bpNew, 0, off);
// Swap buffer
                        bp = bpNew;
                    }

// Add cached array to end of main array
                    System.arraycopy(tba, 0, bp, off, k);
                    off += k;
                }
            }

// Parse bitmap options
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight without allocating pixels, and
            // those bounds feed calculateInSampleSize before the real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bp, 0, off, opts);
            opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts, reqWidth, reqHeight);
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

// Decode into Bitmap/image
            bm = BitmapFactory.decodeByteArray(bp, 0, off, opts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when reading throws, or when the bytes are empty or not an image that BitmapFactory
        // can decode.
        return bm;
    }

    public static Bitmap matToBitmap(Mat inputMat) {
        Bitmap outputBitmap = null;
        Mat tempMat = new Mat(inputMat.cols(), inputMat.width(), CvType.CV_8UC1, new Scalar(4));
        try {
            // Expects a single-channel grey Mat; COLOR_GRAY2BGRA expands it to four channels so
            // that Utils.matToBitmap can fill an ARGB_8888 bitmap of the same size.
            Imgproc.cvtColor(inputMat, tempMat, Imgproc.COLOR_GRAY2BGRA, 4);
            outputBitmap = Bitmap.createBitmap(tempMat.cols(), tempMat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(tempMat, outputBitmap);
        } catch (CvException e) {
            // On a CvException the method returns whatever was assigned before the failure, which
            // may be null.
            Log.d("Exception", e.getMessage());
        }
        // The temporary Mat is released whether or not the conversion succeeded.
        tempMat.release();
        return outputBitmap;
    }

    public static byte[] bitmapToPng(Bitmap bitmap) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect, and the whole encoded image is
        // held in memory.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Writes the bitmap to the file as PNG; a write failure is only logged.
     */
    public static void savePng(Bitmap bitmap, File file) {
        // try-with-resources closes the file stream even when the write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bitmapToPng(bitmap));
        } catch (IOException e) {
            Log.e("BitmapUtils", "Could not write " + file, e);
        }
    }
}
