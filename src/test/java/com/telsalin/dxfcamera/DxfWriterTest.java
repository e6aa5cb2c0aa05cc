/*
 * Checks DxfWriter end to end on a real file: two polylines and a set of points written in colour
 * 3 must read back through DxfFile in order, with every point, every colour and every entity layer
 * present in the layer table. It also checks that save returns the file's absolute path.
 */
package com.telsalin.dxfcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DxfWriterTest {

    @Test
    public void contoursBecomeOnePolylineEachOrPointsInTheLineColour() throws Exception {
        Point[] corner = {new Point(1, 2), new Point(5, 2), new Point(5, 6)};
        Point[] line = {new Point(8, 8), new Point(9, 9)};
        DxfWriter writer = new DxfWriter("test.dxf");
        writer.setLineColour("3");
        writer.addEntity(new PolylineEntity(corner, "3").toDxfString());
        writer.addEntity(new PolylineEntity(line, "3").toDxfString());
        // The same two points as the second polyline, written as POINT entities, so their
        // coordinates appear twice in points.
        writer.addEntity(new PointEntity(line, "3").toDxfString());
        writer.finish();
        Uri uri = writer.save();

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "dxfcamera/test.dxf");
        // The Uri's string is the bare absolute path, with no file: scheme.
        assertEquals(file.getAbsolutePath(), uri.toString());
        DxfFile dxf = new DxfFile(file);
        assertEquals(Arrays.asList("POLYLINE", "VERTEX", "VERTEX", "VERTEX", "SEQEND",
                "POLYLINE", "VERTEX", "VERTEX", "SEQEND", "POINT", "POINT"), dxf.entities);
        // The expected points are flattened: the corner (1,2),(5,2),(5,6), the line (8,8),(9,9),
        // then the same two again as points.
        assertArrayEquals(new double[]{1, 2, 5, 2, 5, 6, 8, 8, 9, 9, 8, 8, 9, 9},
                dxf.points.stream().flatMapToDouble(Arrays::stream).toArray(), 0);
        // Two layers in the table, two polylines and two points, all in the line colour
        assertEquals(Arrays.asList("3", "3", "3", "3", "3", "3"), dxf.values("62"));
        // The layers that the entities are on stand in the layer table
        assertTrue(dxf.values("2").containsAll(dxf.values("8")));
    }
}
