/*
 * Stand-in for the Nokia UI API's DirectGraphics, with only the members that MainCanvas calls.
 * DirectUtils implements it on plain MIDP 2.0. MIDP's Graphics has no alpha, so the colours
 * passed here are drawn opaque: their alpha byte is dropped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /** Mirrors the image left to right. */
    int FLIP_HORIZONTAL = 8192;

    /**
     * Draws image at x, y with the Graphics anchor, after transform: 0, FLIP_HORIZONTAL, or 90,
     * 180 and 270 degrees counter-clockwise.
     */
    void drawImage(Image image, int x, int y, int anchor, int transform);

    void setARGBColor(int argbColor);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
