// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game calls,
// built on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen, with no title or command bar. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
