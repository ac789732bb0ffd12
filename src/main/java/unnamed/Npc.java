/*
 * Npc extends Actor by checking a sequence trigger after a successful base update, but only for
 * type flag 2; saving reuses Actor's words and drawing is unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Npc extends Actor {

    public final boolean updateLogic() {
        if (!super.updateLogic()) {
            // Returns true even when the base update fails, so callers never see a failure from
            // here.
            return true;
        }
        switch (GameData.typeFlags[this.typeId]) {
            case 2:
                checkSequenceTrigger();
                break;
            default:
                break;
        }
        return true;
    }

    public final byte[][] getSavedFields() {
        return new byte[][]{Actor.savedWords, {}};
    }

    public final void draw(Graphics graphics) {
        super.draw(graphics);
    }
}
