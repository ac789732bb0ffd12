package game;

import unnamed.Engine;

/** Builds the Engine that MainCanvas keeps in its static engine field. */
public final class EngineFactory {

    public static Engine create() {
        // Each call builds a new Engine. Nothing here keeps or reuses one.
        return new Engine();
    }
}
