package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short effect animations over the map (hits, bursts). Each plays once, a sequence of the public
 * animation (GameData.portraitAnimId), and ends by itself.
 */
public class Overlay {

    /** The running effects, each {AnimatedSprite sprite, int[] {layer}}; null after the level is freed. */
    public static Vector effects;

    /**
     * Starts effect sequence id at (x, y) in map pixels, mirrored when flipped. Layers 0 and 1
     * are drawn by draw, layer 2 and up by drawFront.
     */
    public void spawn(int id, int x, int y, boolean flipped, short layer) {
        // Created on first use, since the list is null after the level is freed.
        if (effects == null) {
            effects = new Vector();
        }
        AnimatedSprite sprite = new AnimatedSprite(GameData.animations[GameData.portraitAnimId], x, y, id);
        sprite.setFacing(flipped ? -1 : 1);
        sprite.setMark(8);
        effects.addElement(new Object[] {sprite, new int[] {layer}});
    }

    /** Steps every effect; one that has played to its end is removed. */
    public static void update() {
        if (effects == null) {
            return;
        }
        // Runs backwards because removeElementAt shifts the later entries down, which would skip
        // one in a forward loop.
        for (int i = effects.size() - 1; i >= 0; i--) {
            AnimatedSprite sprite = (AnimatedSprite) ((Object[]) effects.elementAt(i))[0];
            sprite.tick();
            if (sprite.hasMark(4)) {
                // The sprite is disposed before it leaves the list.
                sprite.dispose();
                effects.removeElementAt(i);
            }
        }
    }

    public void draw(Graphics g) {
        drawLayers(g, 0, 1);
    }

    public void drawFront(Graphics g) {
        // Integer.MAX_VALUE as the upper bound takes in every layer from 2 up.
        drawLayers(g, 2, Integer.MAX_VALUE);
    }

    private static void drawLayers(Graphics g, int from, int to) {
        if (effects == null) {
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            Object[] effect = (Object[]) effects.elementAt(i);
            int layer = ((int[]) effect[1])[0];
            if (layer >= from && layer <= to) {
                ((AnimatedSprite) effect[0]).paint(g, null);
            }
        }
    }

    /** Ends every running effect. */
    public static void clear() {
        if (effects == null) {
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            ((AnimatedSprite) ((Object[]) effects.elementAt(i))[0]).dispose();
        }
        // Each sprite is disposed before the list is emptied.
        effects.removeAllElements();
    }
}
