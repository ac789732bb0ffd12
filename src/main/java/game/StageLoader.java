package game;

/**
 * The stage loader thread that MainCanvas.gotoState(3) starts: it runs MainCanvas.advanceLevel
 * step by step until the step count (MainCanvas.getLevel) reaches 100, while the loading screen
 * draws the bar from that count.
 */
public class StageLoader extends Thread {

    public void run() {
        while (MainCanvas.getLevel() < 100) {
            MainCanvas.advanceLevel();
            Thread.yield();
        }
    }
}
