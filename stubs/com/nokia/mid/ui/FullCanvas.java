/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), the phone's own device library, which no
 * package registry serves. Only what the game calls: a Canvas that covers the whole display.
 * The two soft keys then reach keyPressed as the key codes -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
