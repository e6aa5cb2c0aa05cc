/*
 * Runs the app's start as a single JUnit test so that its screen can be seen without a device. It
 * picks the intent, starts the activity through Host, advances frames, then draws the decor view
 * into a bitmap and writes it as a PNG.
 */
package com.telsalin.dxfcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here, run by name (see README): it starts the
 * launcher activity, grants the camera as the user does, lets frames of the image -Dcamera.image
 * run and saves the screen as target/screen.png. With -Dshare.image=FILE it starts the app as
 * another app's share of that image does instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = Host.launcher();
        String sharedImage = System.getProperty("share.image");
        // Only the launcher path grants the camera; the share path starts with no permissions.
        if (sharedImage != null) {
            File image = new File(sharedImage);
            // The MIME type is guessed from the file name's extension, so x.png gives image/png,
            // and an unknown extension gives a null type.
            intent = new Intent(Intent.ACTION_SEND).setType(URLConnection.guessContentTypeFromName(image.getName()))
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        } else {
            Host.grant(Manifest.permission.CAMERA);
        }
        Activity activity = Host.start(intent);
        Host.runFrames();

        View screen = activity.getWindow().getDecorView();
        // Drawn at the decor view's laid-out size; the NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so a target folder must exist
        // there.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
