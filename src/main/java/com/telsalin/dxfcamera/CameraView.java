/*
 * Exposes the camera index that CameraBridgeViewBase keeps in mCameraIndex, so callers can read
 * which camera the preview uses.
 */
package com.telsalin.dxfcamera;

import android.content.Context;
import android.util.AttributeSet;

import org.opencv.android.CameraBridgeViewBase;

/**
 * The camera preview of surface_view.xml.
 */
public class CameraView extends CameraBridgeViewBase {

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCameraID() {
        return mCameraIndex;
    }
}
