package unnamed;

import game.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The boss. MainCanvas keeps one as m_boss, the controller of a fight: it reads its stats from
 * the template named by the class-200 record (setTemplate) and owns the parts handed to it (class
 * 52 and 201 actors whose aimX is its actorId). The main actor loops skip those classes, so the
 * parts are updated and drawn here. Class-3 records are built as Boss too and run as ScriptedActor
 * with no parts.
 */
public final class Boss extends ScriptedActor {
    /** Action queued for the next roll, -1 for none. */
    public int pendingAction = -1;
    /** Fight mode, the template's stat 5. */
    public int mode;
    private final Vector parts = new Vector();

    public final void setTemplate(int id) {
        actorId = id;
    }

    /** Rolls the next action: the queued one, otherwise action 0. */
    public final void clampAgainstCamera() {
        actionId = pendingAction >= 0 ? pendingAction : 0;
        pendingAction = -1;
        timer = 0;
    }

    /** Binds the part active in the given slot. */
    public final void addPart(int slot) {
        parts.addElement(MainCanvas.actors[slot]);
    }

    /** Each frame, as the main loop does for other actors; a released part (slot -1) is dropped. */
    public final void updateBoss() {
        for (int i = parts.size() - 1; i >= 0; i--) {
            Actor part = (Actor) parts.elementAt(i);
            if (part.slot < 0) {
                parts.removeElementAt(i);
                continue;
            }
            part.tickAnimation();
            part.updateLogic();
            part.tickCooldown();
        }
    }

    /** Parts are drawn under the same conditions as drawActors' other actors. */
    public final void draw(Graphics g) {
        super.draw(g);
        for (int i = 0; i < parts.size(); i++) {
            Actor part = (Actor) parts.elementAt(i);
            if (part.slot >= 0 && part.maxFrames >= 0 && part.hasFlags(-2147483640)) {
                part.draw(g);
            }
        }
    }

    /** Forgets the fight: at each stage start and after game over. */
    public final void resetState() {
        parts.removeAllElements();
        pendingAction = -1;
        mode = 0;
        actionId = 0;
        timer = 0;
    }
}
