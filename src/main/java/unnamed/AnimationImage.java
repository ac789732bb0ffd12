package unnamed;

import game.GameMath;

import javax.microedition.lcdui.Image;

/** An image animation frames draw regions of: /img/anim&lt;index&gt;.png. */
public class AnimationImage {

    /** null when the file is missing or after release. */
    public Image image;

    public AnimationImage(int index) {
        // Loaded at construction. A missing file leaves image null, and load builds it again on a
        // later call.
        image = GameMath.loadImage("anim" + index);
    }

    public void release() {
        image = null;
    }
}
