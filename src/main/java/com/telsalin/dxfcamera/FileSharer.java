package com.telsalin.dxfcamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Class to share a File with other applications
 */
public class FileSharer {

    /**
     * Creates an intent and passes the generated DXF file to other applications
     * using the systems ACTION_SEND intent
     *
     * @param dxffile Absolute path to the dxf file to be shared
     * @param activity Activity used to start the chooser
     */
    public static void shareDxfFile(String dxffile, Activity activity) {
        // Shares through a FileProvider content URI. getUriForFile throws IllegalArgumentException
        // if the file lies outside the paths configured for this authority.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/x-dxf");
        File dxfFile = new File(dxffile);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, dxfFile.getName());
        Uri dxfUri = FileProvider.getUriForFile(activity,
                "com.telsalin.dxfcamera.fileprovider",
                dxfFile);
        // The read grant lets the receiving app open the content URI.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, dxfUri);

        activity.startActivity(Intent.createChooser(shareIntent, "Send File..."));
    }

}
