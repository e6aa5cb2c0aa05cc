package com.telsalin.dxfcamera;

/**
 * Common interface for Dxf Entities
 */
public interface DxfEntity {
    /**
     * Returns the entity as CRLF-separated group code and value lines, ready to append to a DXF
     * file.
     */
    String toDxfString();
}
