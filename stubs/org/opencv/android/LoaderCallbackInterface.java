/*
 * Stand-in for OpenCV's Android loader callback: the statuses that OpenCVLoader reports.
 */
package org.opencv.android;

/**
 * Unlike OpenCV, only two of its loader statuses are defined.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
