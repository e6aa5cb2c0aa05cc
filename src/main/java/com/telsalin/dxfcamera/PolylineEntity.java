/*
 * Its string is meant for DxfWriter.addEntity, which places it inside the ENTITIES section. The
 * colour passed in is written on the POLYLINE header only; the VERTEX and SEQEND entries carry no
 * group 62, so they take the colour of the Polylines layer.
 */
package com.telsalin.dxfcamera;

import org.opencv.core.Point;

/**
 * Writes one R12 POLYLINE through the input points in order on layer "Polylines": a VERTEX per
 * point with z set to 0, then SEQEND. Coordinates are in image pixels.
 */
public class PolylineEntity implements DxfEntity {
    private Point[] points;
    private String lineColour;

    PolylineEntity(Point[] inputPoints, String lineColour){
        // The array is kept, not copied, so later changes to it show up in toDxfString.
        points = inputPoints;
        this.lineColour = lineColour;
    }

    /**
     * Serialise the polyline to a DXF string
     */
    @Override
    public String toDxfString() {
        // Group 66 says that vertices follow; the POLYLINE's own point only carries z.
        StringBuilder sb = new StringBuilder("0\r\n" +
                "POLYLINE\r\n" +
                "8\r\n" +
                "Polylines\r\n" +
                "66\r\n" +
                "1\r\n" +
                "10\r\n" +
                "0\r\n" +
                "20\r\n" +
                "0\r\n" +
                "30\r\n" +
                "0\r\n" +
                "62\r\n" +
                this.lineColour + "\r\n");
        // An empty array gives a POLYLINE with no VERTEX, followed straight by SEQEND. For
        // example, the points (1,2),(5,2) give two VERTEX blocks with 10=1.0 and 20=2.0, then
        // 10=5.0 and 20=2.0, since String.valueOf prints doubles with a decimal point.
        for (Point p : points) {
            sb.append("0\r\n" +
                    "VERTEX\r\n" +
                    "8\r\n" +
                    "Polylines\r\n" +
                    "10\r\n" +
                    String.valueOf(p.x) + "\r\n" +
                    "20\r\n" +
                    String.valueOf(p.y) + "\r\n" +
                    "30\r\n" +
                    "0\r\n");
        }
        sb.append("0\r\n" +
                "SEQEND\r\n" +
                "8\r\n" +
                "Polylines\r\n");
        return sb.toString();
    }

}
