package unnamed;

/**
 * The engine handle MainCanvas keeps in MainCanvas.engine (made by EngineFactory.create). Nothing
 * calls into it, so it holds nothing.
 */
public class Engine {
}
