/*
 * Stand-in for the phone's own Nokia UI API, which no registry serves: only the members the game
 * calls. A FullCanvas is a MIDP Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
