/*
 * Shows a live camera preview reduced to Canny edges and, on request, turns the current edge image
 * into a DXF drawing and a PNG. Camera frames reach onCameraFrame, which fills the shared
 * edgeFrame, rgbaFrame and outputFrame matrices while holding the activity's lock. startExport
 * copies edgeFrame and hands the copy to ExportTask, which reads the DXF settings, saves the PNG,
 * traces contours and writes one entity per contour in the background. showExportResult then
 * clears the exporting flag on the UI thread and either shares the DXF or returns results to an
 * image-capture caller. Camera permission must be granted before OpenCV is loaded and the view
 * enabled, and storage permission is checked before each export.
 */
package com.telsalin.dxfcamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class DxfCamera extends Activity implements CameraBridgeViewBase.CvCameraViewListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private Context context;
    private CameraView cameraView;
    private SeekBar thresholdBar;
    private Mat rgbaFrame;
    private Mat outputFrame;
    private Mat edgeFrame;
    private int cameraId;
    /**
     * Written on the UI thread and read by the camera thread in onCameraFrame, hence volatile.
     * While it is true, frames are not processed, so the preview holds still on the image being
     * exported.
     */
    private volatile boolean exporting = false;
    private SharedPreferences prefs;
    /**
     * Set by each export to the bare file name passed to DxfWriter.
     */
    private String dxfFilename = "";
    /**
     * Stays empty until the first export completes, and the Open button and Open menu item check
     * it against "" before opening anything.
     */
    private String exportedDxfUri = "";
    private Activity activity = DxfCamera.this;
    /**
     * Decided once in onCreate from the device model and read on every frame.
     */
    private boolean flipFrame;
    /**
     * Both are written by the background export and read afterwards by showExportResult when
     * answering an image-capture caller.
     */
    private Bitmap exportBitmap;
    private Uri pngUri;

    private String filenamePrefix;
    private boolean smoothingEnabled = false;
    private boolean usePoints = false;
    /**
     * Colour code passed to DxfWriter and to every entity, defaulting to "7". onCreate rewrites a
     * stored "White" to this form.
     */
    private String lineColour = "7";

    private GoogleApiClient apiClient;

    /**
     * The camera view is enabled only after the OpenCV manager reports SUCCESS. Any other status
     * goes to the base class's own handling.
     */
    private BaseLoaderCallback openCvCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i("DxfCamera", "OpenCV loaded successfully");

                    // From here on the view delivers frames to onCameraFrame.
                    cameraView.enableView();
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    /** Called when the activity is first created. */
    public DxfCamera() {
        Log.i("DxfCamera", "Instantiated new " + this.getClass());
    }

    /**
     * The path is wrapped in a FileProvider content URI so that another app can read the file. If
     * no installed app handles the DXF type, the failure is only logged and nothing is shown.
     */
    private void openDxfFile(String dxfFilePath) {
        if (dxfFilePath != "") {
            Log.d("Open Dxf", dxfFilePath);

            try {

                File exportedDxf = new File(dxfFilePath);

                Intent viewIntent = new Intent();

                viewIntent.setAction(Intent.ACTION_VIEW);

                viewIntent.setDataAndType(FileProvider.getUriForFile(this, "com.telsalin.dxfcamera.fileprovider", exportedDxf), "image/vnd.dxf");
                // Grants the receiving activity read access to this one content URI.
                viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                Log.e("DxfCamera", "", e);
            }
        }
    }

    /**
     * When the permission is already held, this continues at once with the action for the request
     * code. Otherwise the system prompt is shown, and onRequestPermissionsResult continues with
     * the same action after a grant. Both branches make the same request; the rationale branch
     * only adds a toast first.
     */
    private void requestPermission(String permissionString, int requestCode) {
        int permissionCheck = ContextCompat.checkSelfPermission(DxfCamera.this, permissionString);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(DxfCamera.this, permissionString)) {
                Toast.makeText(DxfCamera.this, "Please grant access for operation to proceed.", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(DxfCamera.this, new String[]{permissionString}, requestCode);
            } else {
                ActivityCompat.requestPermissions(DxfCamera.this, new String[]{permissionString}, requestCode);
            }
        } else {
            // Request code 0 is the camera, 1 is storage for an export
            switch (requestCode) {
                case 0:
                    OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, DxfCamera.this, openCvCallback);
                    break;
                case 1:
                    this.startExport();
                    break;
            }
        }
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private synchronized void startExport() {

        // This flag stops a second export from starting while one is running. Only
        // showExportResult clears it, after the task has finished. Before the first frame, as
        // when the camera is denied, there are no edges to export.
        if (!exporting && edgeFrame != null) {
            exporting = true;
            // The background task gets its own copy, because the camera thread writes into
            // edgeFrame again as soon as exporting is cleared. Both this method and
            // onCameraFrame hold the activity's lock, so no frame is half written here.
            Mat edgesToExport = this.edgeFrame.clone();
            new ExportTask().execute(edgesToExport);
        }
    }

    /**
     * The message joins the version from getAppVersion with the privacy text resource.
     */
    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About").setMessage("Dxf Camera Release " + this.getAppVersion() + "\r\n" + getResources().getString(R.string.privacy_info));
        builder.show();
    }

    /**
     * Describes this screen for the App Indexing API.
     */
    public Action buildViewAction() {
        Thing object = new Thing.Builder()
                .setName("DxfCamera Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(object)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }

    /**
     * Joins versionName and versionCode with a dot, so "1.2" with code 5 gives "1.2.5". The string
     * is empty if the package cannot be found.
     */
    public String getAppVersion() {
        String appVersion = "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName + "." + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Both volume keys are consumed by returning true, so they never change the volume. Volume
     * down does nothing else. Volume up starts an export only on ACTION_UP, so one press gives one
     * request instead of one for the down event and another for the up event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int action = event.getAction();

        boolean returnValue;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                returnValue = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP) {
                    this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                }
                returnValue = true;
                break;
            default:
                returnValue = super.dispatchKeyEvent(event);
                break;
        }

        return returnValue;
    }


    @Override
    public synchronized Mat onCameraFrame(Mat inputFrame) {
        if (!exporting) {
            // Both Canny thresholds are the seek bar value (0 to 500). At 250, both are 250; lower
            // values keep weaker edges. The result is an 8-bit one-channel edge map.
            Imgproc.Canny(inputFrame, edgeFrame, thresholdBar.getProgress(), thresholdBar.getProgress());
            // The view draws 4-channel images, so the grey edge map is expanded to four channels.
            Imgproc.cvtColor(edgeFrame, rgbaFrame, Imgproc.COLOR_GRAY2BGRA, 4);

            if (flipFrame) {
                // Flip code -1 flips both axes, which rotates the image 180 degrees.
                Core.flip(rgbaFrame, outputFrame, -1);
            } else {
                // Without flipping, outputFrame becomes the same Mat as rgbaFrame, and later
                // frames return that shared Mat.
                outputFrame = rgbaFrame;
            }
        }
        return outputFrame;
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        // All three matrices are sized to the preview, which has height rows and width columns.
        rgbaFrame = new Mat(height, width, CvType.CV_8UC4);
        outputFrame = new Mat(height, width, CvType.CV_8UC4);
        edgeFrame = new Mat(height, width, CvType.CV_8UC4);
    }

    @Override
    public void onCameraViewStopped() {
        rgbaFrame.release();
        edgeFrame.release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("DxfCamera", "called onCreate");
        super.onCreate(savedInstanceState);

        context = this;

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        Log.i("DxfCamera", action);

        prefs = PreferenceManager.getDefaultSharedPreferences(DxfCamera.this);

        lineColour = prefs.getString("pref_dxfLineColour", "7");
        filenamePrefix = prefs.getString("pref_dxf_filename_prefix", "Dxf_Camera_output");

        // A stored "White" is replaced by "7" in memory and in preferences. Later reads, including
        // the one in exportDxf, then get the code form. commit writes synchronously.
        if ("White".equals(lineColour)) {
            lineColour = "7";
            SharedPreferences.Editor editor =  prefs.edit();
            editor.putString("pref_dxfLineColour","7");
            editor.commit();
        }


        // The window feature must be requested before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.surface_view);

        thresholdBar = findViewById(R.id.seekBar1);

        // Gives Canny a threshold range of 0 to 500, starting in the middle at 250.
        thresholdBar.setMax(500);
        thresholdBar.setProgress(250);

        //Nexus 5X is rotated through 180 degrees. Frame must be flipped to display properly.
        this.flipFrame = "NEXUS 5X".equalsIgnoreCase(android.os.Build.MODEL);

        ImageButton btnCapture = findViewById(R.id.imageButton1);

        btnCapture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This is the same path as the Capture menu item and the volume-up key: check
                // storage permission, then start the export.
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            }

        });

        FloatingActionButton btnOpen = findViewById(R.id.imageButton2);

        btnOpen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The button, like the Open menu item, opens the completed export's file.
                if (!exportedDxfUri.equals("")) {
                    openDxfFile(exportedDxfUri);
                }
                else {
                    Toast toast = Toast.makeText(activity, getString(R.string.no_dxf), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        FloatingActionButton btnAbout = findViewById(R.id.imageButton3);

        btnAbout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showAboutDialog();
            }
        });

        FloatingActionButton btnSettings = findViewById(R.id.imageButton4);

        btnSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openSettings();
            }
        });

        cameraView = findViewById(R.id.surface_view);
        // Frames come to onCameraFrame only after openCvCallback enables the view.
        cameraView.setCvCameraViewListener(this);
        cameraId = cameraView.getCameraID();

        // Used only for App Indexing. It is connected in onStart and disconnected in onStop.
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i("DxfCamera", "called onCreateOptionsMenu");
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Disabling the view stops the camera and triggers onCameraViewStopped.
     */
    public void onDestroy() {
        super.onDestroy();

        if (cameraView != null)
            cameraView.disableView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected;
        Log.i("DxfCamera", "called onOptionsItemSelected; selected item: " + item);
        switch (item.getItemId()) {
            case R.id.CAPTURE_ID:
                this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                itemSelected = true;
                break;
            case R.id.OPEN_ID:
                if (!exportedDxfUri.equals("")) {
                    this.openDxfFile(exportedDxfUri);
                }
                else {
                    Toast toast = Toast.makeText(this, getString(R.string.no_dxf), Toast.LENGTH_LONG);
                    toast.show();
                }
                itemSelected = true;
                break;
            case R.id.ABOUT_ID:
                this.showAboutDialog();
                itemSelected = true;
                break;
            default:
                itemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return itemSelected;
    }

    /**
     * The camera is released whenever the activity leaves the foreground. onResume requests it
     * again.
     */
    public void onPause() {
        super.onPause();

        if (cameraView != null)
            cameraView.disableView();

    }

    /**
     * Continues with the action that requestPermission would have run for the code. An empty
     * grantResults, as when the request is cancelled, counts as a denial, and denials are only
     * logged.
     */
    @Override
    public void onRequestPermissionsResult(int request_code, String permissions[], int[] grantResults) {
        switch (request_code) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Loading OpenCV leads to openCvCallback, which enables the camera view.
                    OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, openCvCallback);
                } else {
                    Log.d("DxfCamera", "Denied permission Camera" + request_code);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startExport();
                } else {
                    Log.d("DxfCamera", "Denied permission write to SD CARD" + request_code);
                }
                break;
        }
    }

    /**
     * Runs the camera permission check on every resume. Once granted, OpenCV is loaded again and
     * the view is re-enabled after onPause disabled it.
     */
    public void onResume() {
        super.onResume();
        this.requestPermission(Manifest.permission.CAMERA, 0);
        context = this;

    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
        // The same view action is built again in onStop to end the indexing session.
        AppIndex.AppIndexApi.start(apiClient, buildViewAction());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(apiClient, buildViewAction());
        apiClient.disconnect();
    }


    /**
     * onPreExecute shows the progress dialog on the UI thread. doInBackground runs exportDxf on a
     * worker thread, and onPostExecute passes the resulting URI to showExportResult back on the UI
     * thread.
     */
    private class ExportTask extends AsyncTask<Mat, Integer, Uri> {


        /**
         * Preferences are read again on every export, so changes made in Settings apply without
         * restarting the activity. The fields it sets are later read by showExportResult.
         */
        protected Uri exportDxf(Mat... inputMats) {

            lineColour = prefs.getString("pref_dxfLineColour", "7");
            filenamePrefix = prefs.getString("pref_dxf_filename_prefix", "Dxf_Camera_output");
            smoothingEnabled = prefs.getBoolean("pref_dxf_enable_smoothing", false);
            usePoints = prefs.getBoolean("pref_dxf_use_points", false);

            // With the default prefix this produces "Dxf_Camera_output-<timestamp>.dxf" plus a
            // matching .png name. dxfFilename holds only the file name, with no directory.
            String fileNameMinusExtension = filenamePrefix + "-" + TimestampUtils.currentTimestamp();

            dxfFilename  = fileNameMinusExtension + ".dxf";
            String pngFilename = fileNameMinusExtension + ".png";

            // Files go under Documents/dxfcamera/images/ in shared external storage, and mkdirs
            // creates any missing folders.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/dxfcamera/images/");
            dir.mkdirs();

            File file = new File(dir, pngFilename);

            // A FileProvider URI, only handed back to an image-capture caller, with read access.
            pngUri = FileProvider.getUriForFile(DxfCamera.this, "com.telsalin.dxfcamera.fileprovider", file);

            Log.i("DxfCamera", file.toString());

            Mat edgesToExport = inputMats[0];

            // kept for an image capture caller
            exportBitmap = BitmapUtils.matToBitmap(edgesToExport);
            BitmapUtils.savePng(exportBitmap, file);

            List<MatOfPoint> contours = new ArrayList<>();
            // RETR_LIST returns every contour without nesting, and the hierarchy Mat is thrown
            // away. CHAIN_APPROX_SIMPLE keeps only the end points of straight runs, so a 100-pixel
            // horizontal edge becomes 2 points. In OpenCV 3, findContours may change its input,
            // which here is the copy and not the live frame.
            Imgproc.findContours(edgesToExport, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

            // Reused for every smoothed contour. toArray copies the points out, so reusing it does
            // not alter entities already added.
            MatOfPoint contourToAdd = new MatOfPoint();
            DxfWriter dxfWriter = new DxfWriter(dxfFilename);

            dxfWriter.setLineColour(lineColour);

            for (MatOfPoint contour : contours) {

                Point[] pointsToExport;

                if (smoothingEnabled) {
                    MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
                    MatOfPoint2f smoothedContour2f = new MatOfPoint2f();

                    // The tolerance is 10% of the contour's open length, so a 200-pixel contour
                    // gets 20 pixels. Points that lie within that distance of the simplified line
                    // are dropped, which usually leaves few vertices. The false arguments treat
                    // the contour as open.
                    double approxDistance = Imgproc.arcLength(contour2f, false) * 0.1;

                    Imgproc.approxPolyDP(contour2f, smoothedContour2f, approxDistance, false);

                    // approxPolyDP works on float points, so the result is converted back to
                    // integer points for MatOfPoint.
                    smoothedContour2f.convertTo(contourToAdd, CvType.CV_32S);

                    pointsToExport = contourToAdd.toArray();
                }
                else {
                    pointsToExport = contour.toArray();
                }

                DxfEntity entityToAdd;
                // Each contour becomes one entity, either points or a polyline as the preference
                // chooses, and its DXF text is appended to the writer in contour order.
                if (usePoints) {
                    entityToAdd = new PointEntity(pointsToExport, lineColour);
                }
                else {
                    entityToAdd = new PolylineEntity(pointsToExport, lineColour);
                }

                dxfWriter.addEntity(entityToAdd.toDxfString());
            }

            // finish runs before save. The path of the saved URI is then passed to the media
            // scanner so the file appears in media listings.
            dxfWriter.finish();
            Uri uriToExport = dxfWriter.save();

            MediaScannerConnection.scanFile(DxfCamera.this.getApplicationContext(), new String[] {uriToExport.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.d("DxfCamera", "Scan media complete");
                }
            });

            return uriToExport;
        }

        /**
         * Runs on the UI thread. The dialog is looked up by the tag that onPreExecute used and is
         * dismissed only if it is still there.
         */
        protected void showExportResult(Uri result) {
            ProgressDialogFragment p = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("ProgressDialog");

            if (p != null) {
                p.dismiss();
            }

            // Clearing the flag here lets onCameraFrame resume updating the preview and allows the
            // next export to start.
            exporting = false;
            exportedDxfUri = result.toString();

            Toast toast = Toast.makeText(activity, getString(R.string.dxf_exported_to) + " " + exportedDxfUri, Toast.LENGTH_LONG);
            toast.show();

            Intent intent = getIntent();
            // A normal launch shares the DXF. A caller that asked for image capture instead gets
            // the PNG, the DXF path under "dxffile" and RESULT_OK (RESULT_CANCELED if the PNG could
            // not be written to EXTRA_OUTPUT), and then this activity finishes.
            if (intent.getAction() != MediaStore.ACTION_IMAGE_CAPTURE) {
                // Shares the DXF through FileSharer, using the saved URI's string form.
                FileSharer.shareDxfFile(result.toString(), activity);
            }
            else {
                Bundle extras = intent.getExtras();

                // EXTRA_OUTPUT is optional. Without it only the PNG under images/ is written, and
                // the result is still returned.
                Uri outputImageUri = extras != null ? extras.getParcelable(MediaStore.EXTRA_OUTPUT) : null;
                int resultCode = Activity.RESULT_OK;

                if (outputImageUri != null) {
                    byte[] bitmapdata = BitmapUtils.bitmapToPng(exportBitmap);

                    try (OutputStream imageOutStream = getContentResolver().openOutputStream(outputImageUri)) {
                        // A write failure is logged, and the caller then receives RESULT_CANCELED.
                        imageOutStream.write(bitmapdata);
                        imageOutStream.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        resultCode = Activity.RESULT_CANCELED;
                    } catch (IOException e) {
                        e.printStackTrace();
                        resultCode = Activity.RESULT_CANCELED;
                    }
                }
                Intent resultIntent = new Intent();
                // The flag gives the caller read access to pngUri, the FileProvider URI of the PNG
                // saved under images/.
                resultIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                resultIntent.setData(pngUri);

                resultIntent.putExtra("dxffile", result.toString());
                setResult(resultCode, resultIntent);
                // The activity closes and returns control to the app that asked for the capture.
                finish();
            }
        }

        @Override
        protected Uri doInBackground(Mat... params) {
            return exportDxf(params);
        }

        @Override
        protected void onPostExecute(Uri result) {
            showExportResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment p = new ProgressDialogFragment();
            p.show(getFragmentManager(), "ProgressDialog");

        }

    }
}
