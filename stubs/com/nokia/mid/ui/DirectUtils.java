/*
 * Stand-in for the Nokia UI API's DirectUtils: wraps a MIDP 2.0 Graphics in a DirectGraphics
 * that draws through Graphics.drawRegion and fillTriangle. Alpha is dropped (see DirectGraphics).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics graphics)
    {
        return new Direct(graphics);
    }

    private static final class Direct implements DirectGraphics
    {
        private final Graphics graphics;

        Direct(Graphics graphics)
        {
            this.graphics = graphics;
        }

        public void drawImage(Image image, int x, int y, int anchor, int transform)
        {
            int spriteTransform;

            // Nokia turns counter-clockwise, MIDP's Sprite clockwise.
            switch (transform)
            {
                case FLIP_HORIZONTAL:
                    spriteTransform = Sprite.TRANS_MIRROR;
                    break;

                case 90:
                    spriteTransform = Sprite.TRANS_ROT270;
                    break;

                case 180:
                    spriteTransform = Sprite.TRANS_ROT180;
                    break;

                case 270:
                    spriteTransform = Sprite.TRANS_ROT90;
                    break;

                // FLIP_VERTICAL, or a flip ORed with a turn, falls here and is drawn unchanged,
                // unlike the Nokia API, which applies such combinations.
                default:
                    spriteTransform = Sprite.TRANS_NONE;
                    break;
            }

            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), spriteTransform, x, y, anchor);
        }

        public void setARGBColor(int argbColor)
        {
            graphics.setColor(argbColor & 0xFFFFFF);
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
        {
            int color = graphics.getColor();
            graphics.setColor(argbColor & 0xFFFFFF);
            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
            graphics.setColor(color);
        }
    }
}
