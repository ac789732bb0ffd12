package game;

import javax.microedition.midlet.MIDlet;

import unnamed.SoundManager;

/**
 * The MIDlet. It builds the one MainCanvas on the first startApp and shows it; MainCanvas.run
 * calls destroyApp when its loop ends.
 */
public class CMIDlet extends MIDlet {

    public static CMIDlet instance;
    private MainCanvas canvas;

    public CMIDlet() {
        // Set before startApp: the MainCanvas constructor hands it to Display.init.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pauseApp. The canvas is built only on the first call, so
        // a resume shows the same canvas with its state kept.
        if (canvas == null) {
            canvas = new MainCanvas();
        }
        // javax.microedition.lcdui.Display, not unnamed.Display.
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Music is stopped first. After notifyDestroyed the MIDlet may be ended at any moment.
        SoundManager.stopMusic();
        notifyDestroyed();
    }
}
