/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * The game only keeps a reference to it; it wraps the MIDP Graphics it was made from.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Unlike Nokia's DirectGraphics interface, no drawing methods.
 */
public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }
}
