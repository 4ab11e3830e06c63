/*
 * Stand-in for the phone maker's full-screen Canvas (no artifact of it is served): a MIDP 2.0
 * Canvas put into full-screen mode, so that the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
