/*
 * Checks the input layer directly: the table from key codes to bits, and how bits set by key
 * presses and releases between update calls turn into one-frame presses and held keys.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.InputHandler;

public class InputTest extends GameHarness {

    @Test
    public void keysGiveTheirBits() {
        // Each code pairs with the bit at the same index; code 0 maps to no bit.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, 0};
        int[] bits = {1, 2, 4, 8, 16384, 4096, 8192, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(bits[i], InputHandler.toKeyBits(codes[i]));
        }
        // The digits 7 and 9 have bits of their own.
        int seven = InputHandler.toKeyBits('7');
        int nine = InputHandler.toKeyBits('9');
        assertTrue(seven != 0 && nine != 0 && seven != nine && ((seven | nine) & (15 | 4096 | 8192 | 16384)) == 0);
    }

    @Test
    public void aPressCountsOneFrameAHeldKeyUntilReleased() throws Exception {
        start();
        // The game's own update waits while the test runs the frames; the splash's title reads no keys.
        synchronized (InputHandler.class) {
            InputHandler.clear();
            canvas.keyPressed(-5);
            canvas.keyPressed(-1);
            // Pressing sets bits in keys at once, before any update: 16384 | 1 = 16385.
            assertEquals(16385, InputHandler.keys);
            InputHandler.update();
            assertTrue(InputHandler.isPressed(16384) && InputHandler.isHeld(1));
            InputHandler.update();
            // After a second update the press is over, yet the key not released is still held.
            assertFalse(InputHandler.isPressed(16385));
            assertTrue(InputHandler.isHeld(16384));
            canvas.keyReleased(-5);
            assertEquals(1, InputHandler.keys);
            // Pressed and released within one frame: pressed, not held.
            canvas.keyPressed(-4);
            canvas.keyReleased(-4);
            InputHandler.update();
            assertTrue(InputHandler.isPressed(8));
            assertFalse(InputHandler.isHeld(8));
            InputHandler.clear();
            // clear drops the press and the held state alike.
            assertFalse(InputHandler.isPressed(8) || InputHandler.isHeld(1));
        }
    }
}
