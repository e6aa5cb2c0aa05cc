/*
 * Builds DXF text in memory and writes it to external storage: callers set the colour, append
 * serialised entities with addEntity, call finish to wrap them in the TABLES and ENTITIES
 * sections, then call save. Calls must come in that order, because save before finish finds dxf
 * still null and its getBytes call throws. The colour is read when finish builds the layers, so
 * setLineColour has to come before finish for the layers to take it.
 */
package com.telsalin.dxfcamera;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects entities into a DXF file: a layer table that gives the layers of PointEntity and
 * PolylineEntity the line colour, then an ENTITIES section.
 */
public class DxfWriter {
    private String fileName;
    /**
     * Default value written as group 62 of both layers, kept unless setLineColour replaces it.
     */
    private String lineColour = "7";
    private StringBuilder entities = new StringBuilder();
    private String dxf;

    public DxfWriter(String fileName) {
        this.fileName = fileName;
    }

    public void setLineColour(String lineColour) {
        this.lineColour = lineColour;
    }

    /**
     * Appends one entity's CRLF-separated group code and value lines.
     */
    public void addEntity(String entity) {
        entities.append(entity);
    }

    /**
     * Puts the sections around the entities and ends the file with EOF.
     */
    public void finish() {
        // Group 70 in the table header gives the entry count, 2, which matches the two layer()
        // entries that follow, so adding a layer means raising it too.
        dxf = "0\r\n" +
                "SECTION\r\n" +
                "2\r\n" +
                "TABLES\r\n" +
                "0\r\n" +
                "TABLE\r\n" +
                "2\r\n" +
                "LAYER\r\n" +
                "70\r\n" +
                "2\r\n" +
                layer("Points") +
                layer("Polylines") +
                "0\r\n" +
                "ENDTAB\r\n" +
                "0\r\n" +
                "ENDSEC\r\n" +
                "0\r\n" +
                "SECTION\r\n" +
                "2\r\n" +
                "ENTITIES\r\n" +
                entities +
                "0\r\n" +
                "ENDSEC\r\n" +
                "0\r\n" +
                "EOF\r\n";
    }

    /**
     * Emits one LAYER table entry: name under group 2, flags 0 under 70, the current line colour
     * under 62 and line type CONTINUOUS under 6.
     */
    private String layer(String name) {
        return "0\r\n" +
                "LAYER\r\n" +
                "2\r\n" +
                name + "\r\n" +
                "70\r\n" +
                "0\r\n" +
                "62\r\n" +
                lineColour + "\r\n" +
                "6\r\n" +
                "CONTINUOUS\r\n";
    }

    /**
     * Writes the finished file as Documents/dxfcamera/fileName on external storage. The Uri
     * returned is the file's absolute path, which the callers read as a plain path. A write
     * failure is only logged.
     */
    public Uri save() {
        // The mkdirs result is ignored, so an existing folder and a failure both carry on to the
        // write, where a failure is only logged.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "dxfcamera");
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(dxf.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            Log.e("DxfWriter", "Could not write " + file, e);
        }
        // Returned even when the write failed, so a path here does not prove that the file exists.
        return Uri.parse(file.getAbsolutePath());
    }
}
