/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), the phone's own device library, which no
 * package registry serves. Only what the game calls: wrapping a Graphics in a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
