/*
 * Stand-in for OpenCV's Android loader, which binds to the OpenCV Manager app: there is none here.
 * initAsync loads the desktop OpenCV natives of org.bytedeco opencv and reports the result to the
 * callback.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    /**
     * Calls back before returning, returns no boolean and ignores the version, unlike OpenCV,
     * which calls back later once the Manager binds.
     */
    public static void initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        int status = LoaderCallbackInterface.SUCCESS;
        try {
            Loader.load(opencv_java.class);
        } catch (UnsatisfiedLinkError e) {
            Log.e("OpenCVLoader", "OpenCV natives could not be loaded", e);
            status = LoaderCallbackInterface.INIT_FAILED;
        }
        callback.onManagerConnected(status);
    }
}
