/*
 * Takes an image shared with ACTION_SEND and decodes it downsampled to the display size. Once
 * OpenCV reports it has loaded, it shows a Canny edge map whose threshold comes from the noise
 * seek bar. After the storage permission is granted, the export button hands the edge Mat held in
 * edgeMat to ExportTask. That task saves a PNG preview, traces contours and writes them as DXF
 * polylines or points. Back on the main thread, it either shares the DXF or, for an image-capture
 * request, returns the results to the caller. openCvLoaded gates export.
 */
package com.telsalin.dxfcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ImageToDxf extends AppCompatActivity implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Range 0 to 500, starting at 250; its progress is used as both Canny thresholds.
     */
    private SeekBar noiseSeekBar;
    private Uri inputUri;
    /**
     * Content Uri of the PNG preview, set by exportDxf in the background and read afterwards by
     * onExportFinished.
     */
    private Uri outputUri;
    private final String timeFormat = "ddHHmmss";
    private ImageView resultView;
    private Bitmap sourceBitmap;
    /**
     * Replaced on every detectEdges call and released in onPause.
     */
    private Mat sourceMat;
    /**
     * Latest edge map; startExport hands this exact Mat to ExportTask.
     */
    private Mat edgeMat;
    private String lineColour = "7";
    private String unusedLabel = "";
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private SharedPreferences prefs;
    private String filenamePrefix;
    private Activity activity;
    private boolean smoothingEnabled = false;
    private boolean usePoints = false;
    /**
     * Set only by loaderCallback on success; until then startExport returns without exporting.
     */
    private boolean openCvLoaded = false;

    /**
     * Receives the result of initAsync from onResume. On success the edge preview is drawn; other
     * statuses go to the base callback.
     */
    private BaseLoaderCallback loaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i("ImageToDXF", "OpenCV loaded successfully");
                    openCvLoaded = true;
                    resultView.setImageBitmap(detectEdges(sourceBitmap));

                }
                break;
                default: {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };

    /**
     * Converts the bitmap into sourceMat, runs Canny into edgeMat and also stores both Mats in
     * fields. With equal thresholds there is no weak-edge band for hysteresis. At 250 a pixel is
     * kept only if its gradient exceeds 250, so a higher setting keeps fewer edges.
     */
    private Bitmap detectEdges(Bitmap inputBitmap) {
        // Detect edges in loaded file
        sourceMat = new Mat(inputBitmap.getWidth(), inputBitmap.getHeight(), CvType.CV_8UC2);
        Utils.bitmapToMat(inputBitmap, sourceMat);

        edgeMat = new Mat(sourceMat.cols(), sourceMat.rows(), CvType.CV_8UC4);
        Imgproc.Canny(sourceMat, edgeMat, noiseSeekBar.getProgress(), noiseSeekBar.getProgress());
        // Canny output is single-channel, which fits the grey-to-BGRA conversion.
        return BitmapUtils.matToBitmap(edgeMat);
    }

    /**
     * Same conversion as BitmapUtils.matToBitmap, used for the export preview; it can return null
     * if OpenCV throws before the bitmap is created.
     */
    private Bitmap matToPreviewBitmap(Mat inputMat) {
        Bitmap outputBitmap = null;
        Mat tempMat = new Mat(inputMat.cols(), inputMat.width(), CvType.CV_8UC1, new Scalar(4));
        try {
            Imgproc.cvtColor(inputMat, tempMat, Imgproc.COLOR_GRAY2BGRA, 4);
            outputBitmap = Bitmap.createBitmap(tempMat.cols(), tempMat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(tempMat, outputBitmap);
        } catch (CvException e) {
            Log.d("Exception", e.getMessage());
        }
        tempMat.release();
        return outputBitmap;
    }

    /**
     * Skips the export until OpenCV has loaded, and when the edge Mat has no rows.
     */
    private void startExport() {
        // Set before the loaded check, so it is updated even when the export is skipped; exportDxf
        // reads the preference again anyway.
        filenamePrefix = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_dxf_filename_prefix", "Dxf_Camera_output");
        if (!openCvLoaded) return;
        // Builds the edge map on demand if the preview has not produced one yet.
        if (edgeMat == null) detectEdges(sourceBitmap);
        // The Mat goes in as the whole varargs array, so doInBackground receives it as Mat[]. An
        // empty edge map starts no task.
        if (edgeMat.rows() > 0) new ExportTask().execute(new Mat[]{edgeMat});
    }

    /**
     * If the permission is already granted, the action for requestCode runs at once; otherwise
     * onRequestPermissionsResult runs it once the user grants it in the system dialog.
     */
    private void requestPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Both branches send the same request; the rationale case only shows a toast first.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                Toast.makeText(this, "Access required to allow application functionality", Toast.LENGTH_SHORT).show();
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // Code 1 is the export; any other code does nothing when the permission is already
            // held.
            switch (requestCode) {
                case 1: {
                    startExport();
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_to_dxf);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        activity = this;

        resultView = findViewById(R.id.imageViewProcessableImage);
        noiseSeekBar = findViewById(R.id.seekBarImageNoise);

        // Only a shared item with a MIME type is accepted; every other launch finishes the
        // activity.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (intent != null) {
                try {
                    // Determine display size
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // The screen size is the decode target, so a large photo is sampled down by
                    // powers of two toward it.
                    int displayWidth = size.x, displayHeight = size.y;
                    
                    // EXTRA_STREAM holds the Uri of the shared image, opened through the content
                    // resolver.
                    inputUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    InputStream s = getContentResolver().openInputStream(inputUri);

                    // decodeSampled catches its own errors and returns null, which the check below
                    // turns into finish().
                    sourceBitmap = BitmapUtils.decodeSampled(s, displayWidth, displayHeight);
                    // Close Input Stream
                    s.close();
                    // Display input image
                    resultView.setImageBitmap(sourceBitmap);
                } catch (FileNotFoundException e) {
                    Log.e("ImageToDXF", "Error loading Intent data", e);
                } catch (IOException e) {
                    Log.e("ImageToDXF", "Error loading Intent data", e);
                }
                // An image that could not be opened or decoded leaves nothing to show or export.
                if (sourceBitmap == null) finish();
            } else {
                finish();
            }
        } else {
            finish();
        }
        Log.i("ImageToDXF", action);
        noiseSeekBar.setMax(500);
        noiseSeekBar.setProgress(250);
        // Edges are recomputed only when the finger lifts, not on each progress step, since every
        // run repeats the full Canny pass.
        noiseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                resultView.setImageBitmap(detectEdges(sourceBitmap));
            }
        });

        ImageButton processImageButton = findViewById(R.id.ProcessImageButton);
        processImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 ties this press to startExport, whether the permission is already
                // held or granted in the dialog.
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            }
        });

        // App Indexing API client
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addApi(com.google.android.gms.appindexing.AppIndex.API).build();
    }

    /**
     * On pausing the application explicitly release resources
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Frees the native data of the last source Mat; the next detectEdges call allocates a new
        // one.
        if (sourceMat != null) {
            sourceMat.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request was interrupted, hence the length check before
        // reading index 0.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startExport();
        }
    }

    /**
     * Initialise OpenCV Asynchronously
     * <p/>
     * The result is handled by a callback
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so loaderCallback can redraw the edge preview each time the
        // activity returns.
        OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, loaderCallback);
    }

    /**
     * Raw AsyncTask: params arrive as the Mat[] given to execute, and the Uri from exportDxf
     * travels as Object and is cast back in onPostExecute.
     */
    private class ExportTask extends AsyncTask {
        /**
         * Written on the background thread by exportDxf and read on the main thread in
         * onExportFinished, which AsyncTask runs after doInBackground returns.
         */
        private Bitmap previewBitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment progressDialog = new ProgressDialogFragment();
            // Shown under the tag that onExportFinished uses to find and dismiss it.
            progressDialog.show(getFragmentManager(), "ProgressDialog");
        }

        protected Uri exportDxf(Mat... inputMats) {
            // Preferences are read on each export, so changed settings apply to the next file
            // without a restart.
            lineColour = prefs.getString("pref_dxfLineColour", "7");
            filenamePrefix = prefs.getString("pref_dxf_filename_prefix", "Dxf_Camera_output");
            smoothingEnabled = prefs.getBoolean("pref_dxf_enable_smoothing", false);
            usePoints = prefs.getBoolean("pref_dxf_use_points", false);
            // One timestamp for both names keeps the DXF and PNG paired, as prefix-dd-HH-mm-ss.dxf
            // and .png.
            String timestamp = TimestampUtils.currentTimestamp();
            String dxfFilename = filenamePrefix + "-" + timestamp + ".dxf";
            String pngFilename = filenamePrefix + "-" + timestamp + ".png";

            // Prepare output png
            File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/dxfcamera/images/");
            // Creates dxfcamera/images under the public Documents directory, which is why write
            // permission is requested before export.
            exportDir.mkdirs();
            File pngFile = new File(exportDir, pngFilename);
            // A content Uri from the app's FileProvider, which a capturing caller receives with
            // read permission.
            outputUri = FileProvider.getUriForFile(getBaseContext(), "com.telsalin.dxfcamera.fileprovider", pngFile);
            Log.i("ImageToDXF", pngFile.toString());

            // Generate a preview bitmap for the result information screen
            previewBitmap = matToPreviewBitmap(inputMats[0]);
            // A failed write is only logged, so the export goes on without the PNG.
            BitmapUtils.savePng(previewBitmap, pngFile);


            List<MatOfPoint> contours = new ArrayList<>();
            // RETR_LIST and CHAIN_APPROX_SIMPLE: every contour is kept
            // without hierarchy, and straight runs are reduced to their endpoints. The preview is
            // built first; in OpenCV 3.0 findContours may alter its input.
            Imgproc.findContours(inputMats[0], contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

            // Reused for every smoothed contour; toArray copies the points out before the next
            // contour overwrites it.
            MatOfPoint approxOutput = new MatOfPoint();
            DxfWriter dxfWriter = new DxfWriter(dxfFilename);
            dxfWriter.setLineColour(lineColour);

            for (MatOfPoint c : contours) {
                org.opencv.core.Point[] inputPoints;
                if (smoothingEnabled) {
                    // approxPolyDP needs floating-point points, so the integer contour is copied
                    // into a MatOfPoint2f.
                    MatOfPoint2f contour2f = new MatOfPoint2f(c.toArray());
                    MatOfPoint2f approxOutput2f = new MatOfPoint2f();
                    double arcLength = Imgproc.arcLength(contour2f, false);

                    // Treats the contour as an open curve with a tolerance of 10% of its length.
                    // For a 200-pixel contour, vertices within 20 pixels of the simplified line
                    // are dropped.
                    Imgproc.approxPolyDP(contour2f, approxOutput2f, 0.1 * arcLength, false);
                    // Back to integer points
                    approxOutput2f.convertTo(approxOutput, CvType.CV_32S);
                    inputPoints = approxOutput.toArray();
                } else inputPoints = c.toArray();
                DxfEntity entity;
                // PointEntity writes one POINT per vertex; PolylineEntity takes the same points
                // and colour.
                if (usePoints) {
                    entity = new PointEntity(inputPoints, lineColour);
                } else entity = new PolylineEntity(inputPoints, lineColour);
                // Each contour becomes one entity string appended to the writer, so contour order
                // is file order.
                dxfWriter.addEntity(entity.toDxfString());
            }
            // The file is finished before it is saved, and the returned path is scanned so the
            // file shows up in media listings.
            dxfWriter.finish();
            Uri uri = dxfWriter.save();
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{uri.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.d("ImageToDXF", "Scan media complete");
                }
            });

            // Passed to onPostExecute on the main thread.
            return uri;
        }

        /**
         * Runs on the main thread. A capture request gets the PNG preview written to its EXTRA_OUTPUT
         * Uri plus a result Intent; any other launch opens the share chooser.
         */
        protected void onExportFinished(Uri result) {
            // Looked up by the tag from onPreExecute; the null check covers a dialog that is no
            // longer there.
            ProgressDialogFragment progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("ProgressDialog");
            if (progressDialog != null) progressDialog.dismiss();
            // Anything other than an image-capture launch shares the DXF through FileSharer.
            if (getIntent().getAction() != MediaStore.ACTION_IMAGE_CAPTURE) {
                FileSharer.shareDxfFile(result.toString(), activity);
            } else {
                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                // EXTRA_OUTPUT is where the caller wants the image; without it only the result
                // Intent is sent.
                Uri mediaUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
                int resultCode = Activity.RESULT_OK;
                if (mediaUri != null) {
                    // The preview bitmap kept by exportDxf is encoded to PNG again for the
                    // caller's Uri.
                    byte[] b = BitmapUtils.bitmapToPng(previewBitmap);

                    // A failed write gives the caller RESULT_CANCELED.
                    try (OutputStream outStream = getContentResolver().openOutputStream(mediaUri)) {

                        outStream.write(b);
                        outStream.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        resultCode = Activity.RESULT_CANCELED;
                    } catch (IOException e) {
                        e.printStackTrace();
                        resultCode = Activity.RESULT_CANCELED;
                    }
                }
                Intent resultIntent = new Intent();

                // The flag grants the caller read access to the FileProvider Uri set as data.
                resultIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                resultIntent.setData(outputUri);

                // The DXF location travels as a string extra named dxffile.
                resultIntent.putExtra("dxffile", result.toString());
                setResult(resultCode, resultIntent);
                // Closes the activity so the caller receives the result.
                finish();
            }

        }


        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because execute received a Mat[] as its whole varargs array.
            return exportDxf((Mat[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onExportFinished((Uri) o);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Connect comes before start, and onStop calls end before disconnect, so both indexing
        // calls fall between connect and disconnect.
        apiClient.connect();
        com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(apiClient, buildViewAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(apiClient, buildViewAction());
        apiClient.disconnect();
    }

    /**
     * Builds an equal view action on each call, so start and end describe the same page.
     */
    private com.google.android.gms.appindexing.Action buildViewAction() {
        return com.google.android.gms.appindexing.Action.newAction(
                        "http://schema.org/ViewAction",
                        "ImageToDxf Page",
                        Uri.parse("http://host/path"),
                        Uri.parse("android-app://com.telsalin.dxfcamera/http/host/path")
                );
    }
}
