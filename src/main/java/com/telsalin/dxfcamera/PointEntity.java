/*
 * Serialises a contour as separate DXF POINT entities, one per vertex, on layer Points with z set
 * to 0 and the preference colour.
 */
package com.telsalin.dxfcamera;

import org.opencv.core.Point;

public class PointEntity implements DxfEntity {
    /**
     * Holds the caller's array itself; an empty array yields an empty string.
     */
    private Point[] points;
    private String lineColour;
    private int unusedCount = 0;

    PointEntity(Point[] inputPoints, String lineColour){
        points = inputPoints;
        this.lineColour = lineColour;
    }

    /**
     * Serialise these points to a DXF string
     */
    @Override
    public String toDxfString() {
        StringBuilder sb = new StringBuilder();
        for (Point p : points) {
            // DXF group codes: 0 entity type, 8 layer, 10/20/30 x/y/z, 62 colour number. Point
            // (12.0, 34.0) with colour 7 gives 0, POINT, 8, Points, 10, 12.0, 20, 34.0, 30, 0, 62,
            // 7, each ending in CRLF.
            sb.append("0\r\n" +
                    "POINT\r\n" +
                    "8\r\n" +
                    "Points\r\n" +
                    "10\r\n" +
                    String.valueOf(p.x) + "\r\n" +
                    "20\r\n" +
                    String.valueOf(p.y) + "\r\n" +
                    "30\r\n" +
                    "0\r\n" +
                    "62\r\n" +
                    this.lineColour +"\r\n");
        }
        return sb.toString();
    }

}
