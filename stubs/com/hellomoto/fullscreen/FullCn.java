/*
 * Stand-in for the full-screen canvas library that MainCanvas extends: a plain MIDP Canvas that
 * hands every key press, repeat and release on to the subclass.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        KEYREPEATED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    public abstract void KEYPRESSED(int keyCode);

    public abstract void KEYREPEATED(int keyCode);

    public abstract void KEYRELEASED(int keyCode);
}
