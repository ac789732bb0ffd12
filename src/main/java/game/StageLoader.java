package game;

/**
 * The stage loader thread that MainCanvas.gotoState(3) starts: it runs MainCanvas.runLoadStep
 * step by step until the step count (MainCanvas.getLoadStep) reaches 100, while the loading screen
 * draws the bar from that count.
 */
public class StageLoader extends Thread {

    public void run() {
        while (MainCanvas.getLoadStep() < 100) {
            MainCanvas.runLoadStep();
            Thread.yield();
        }
    }
}
