/*
 * Stand-in for the Nokia UI API's FullCanvas, which is the phone's own and is served by no
 * registry: a Canvas that takes the whole screen, on plain MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        // Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
        setFullScreenMode(true);
    }
}
