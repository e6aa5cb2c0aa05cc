/*
 * Stand-in for OpenCV's BaseLoaderCallback: with no OpenCV Manager to install, a failure status
 * is only logged.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

    public BaseLoaderCallback(Context appContext) {
    }

    @Override
    public void onManagerConnected(int status) {
        // Only logs a failure, unlike OpenCV, which shows an error dialog.
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV did not load, status " + status);
        }
    }
}
