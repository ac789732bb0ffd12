package unnamed;

/**
 * Tuning constants shared by the actors.
 */
public interface Tuning {

    /**
     * Pixels per camera step. Actor.updateCamera puts the view centre (byte - 8) steps from the
     * actor, byte 0..16 from cameraFlags/cameraOffset: up to 48 px ahead and 64 px above or below,
     * inside the 120 px half width that clampToCameraBounds keeps the actor in.
     */
    int CAMERA_STEP_X = 6;
    /**
     * For example, byte 4 puts the centre (4 - 8) * 8 = 32 px above the actor.
     */
    int CAMERA_STEP_Y = 8;
}
