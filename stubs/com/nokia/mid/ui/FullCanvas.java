/*
 * Stand-in for the phone's own com.nokia.mid.ui.FullCanvas, which no registry serves: a Canvas
 * that covers the whole screen. It is here only so that c compiles and so that the suite can run
 * in MicroEmulator as a Nokia phone; it never goes into the suite JAR.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
