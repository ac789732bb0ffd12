package unnamed;

import game.GameMath;
import game.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The boss. MainCanvas keeps one as m_boss, the controller of a fight: bindBoss gives it
 * the template named by the class-200 record (setTemplate), sets its mode, rolls its first action
 * and hands it its parts (class 52 and 201 actors whose aimX is its actorId). The main actor
 * loops skip those classes, so the parts are updated and drawn here. Class-3 records are built as
 * Boss too and run as ScriptedActor with no parts.
 * <p>
 * The template is a placed record outside the actor pool: its type's set is the body (none: no
 * body), its position where the body starts, its rectangle (words 10-13) the span the body's feet
 * keep to, word 5 the mode: -1 only keeps the parts (a wave), 0 holds its place, 1 walks at the
 * hero. Parameters (getStat 16400 + k): speed in px a frame; the cumulative chances of a 0-99
 * roll to move and to strike, otherwise it waits; the frames a wait or a move lasts; the reach in
 * px at which a move ends in a strike. Its animations are its actions: 0 wait, 1 move, 2 strike,
 * whose last step's attack box hurts the hero (Actor.attackPlayer) and jolts the parts (pushCount).
 * The boss is beaten when its last part is gone.
 */
public final class Boss extends ScriptedActor {
    private static final int WAIT = 0;
    private static final int MOVE = 1;
    private static final int STRIKE = 2;
    private static final int SPEED = 16400;
    private static final int CHANCE_MOVE = 16401;
    private static final int CHANCE_STRIKE = 16402;
    private static final int DURATION = 16403;
    private static final int REACH = 16404;

    /** Action queued for the next roll, -1 for none. */
    public int pendingAction = -1;
    /** Fight mode, the template's word 5. */
    public int mode;
    private final Vector parts = new Vector();

    /** Takes the placed record id as the boss: type, position and body. */
    public final void setTemplate(int id) {
        // The boss holds no pool slot.
        slot = -1;
        activate(-1, id, true);
        // Positions are 8.8 fixed point; the sprite takes pixels. A negative spriteId means no
        // body.
        animation = spriteId < 0 ? null : new AnimatedSprite(GameData.animations[spriteId], posX >> 8, posY >> 8);
    }

    /** Starts the next action facing the hero: the queued one, otherwise a roll by the chances. */
    public final void startNextAction() {
        // Mode -1 (a wave) never takes an action.
        if (mode < 0) {
            return;
        }
        int action = pendingAction;
        pendingAction = -1;
        if (action < 0) {
            int roll = GameMath.randomRange(0, 100);
            // Cumulative and inclusive. With move 30 and strike 70, rolls 0-30 move, 31-70 strike
            // and 71-99 wait. In mode 0, 0-70 strike.
            action = mode > 0 && roll <= getStat(CHANCE_MOVE) ? MOVE : roll <= getStat(CHANCE_STRIKE) ? STRIKE : WAIT;
        }
        actionId = action;
        // The timer restarts so DURATION counts from this action's start.
        timer = 0;
        setFacing(MainCanvas.player.posX - posX);
        setAnimation(action);
    }

    /** Binds the part active in the given slot. */
    public final void addPart(int slot) {
        parts.addElement(MainCanvas.actors[slot]);
    }

    /**
     * Each frame: the boss acts, its parts move with it and are updated as the main loop updates
     * other actors; a released part leaves the boss. With the last one gone the boss is beaten:
     * it leaves the fight and the level score panel shows in the script state, after which the
     * stage's script goes on.
     */
    public final void updateBoss() {
        // The position before acting, so the parts move by exactly the body's shift this frame.
        int x = posX;
        if (mode >= 0) {
            act();
        }
        // Walks backwards so removeElementAt does not skip the next part.
        for (int i = parts.size() - 1; i >= 0; i--) {
            Actor part = (Actor) parts.elementAt(i);
            part.posX += posX - x;
            part.tickAnimation();
            part.updateLogic();
            part.tickCooldown();
            if (part.slot < 0) {
                parts.removeElementAt(i);
            }
        }
        // A wave (mode -1) left with no parts does not end the fight here.
        if (parts.isEmpty() && mode >= 0) {
            MainCanvas.m_nTargetActorIndex = -1;
            MainCanvas.m_bShowLevelScore = true;
            MainCanvas.gotoState(16);
        }
    }

    private void act() {
        tickAnimation();
        timer++;
        Actor hero = MainCanvas.player;
        switch (actionId) {
            case MOVE:
                setFacing(hero.posX - posX);
                Actor.copyBoxOf(actorId, Actor.boxA);
                // The speed in px is shifted to 8.8 and the result clamped to the template's span.
                // Speed 2 facing left takes 512 from posX.
                posX = Math.max(Actor.boxA[0] << 8, Math.min(posX + (facingDirection() * getStat(SPEED) << 8), Actor.boxA[2] << 8));
                if (Math.abs(hero.posX - posX) >> 8 <= getStat(REACH)) {
                    pendingAction = STRIKE;
                    // The strike starts in the same frame the hero comes within reach.
                    startNextAction();
                } else if (timer >= getStat(DURATION)) {
                    startNextAction();
                }
                break;
            case STRIKE:
                attackPlayer();
                if (isAnimFinished()) {
                    // The stomp jolts the 201 parts: up, then down as far (Monster).
                    Monster.pushCount = 4;
                }
                // The next action comes only once the strike has played to its end.
                if (animation.hasMark(4)) {
                    startNextAction();
                }
                break;
            default:
                if (timer >= getStat(DURATION)) {
                    startNextAction();
                }
                break;
        }
    }

    /** The body, then the parts, each drawn under the same conditions as drawActors' actors. */
    public final void draw(Graphics g) {
        super.draw(g);
        for (int i = 0; i < parts.size(); i++) {
            Actor part = (Actor) parts.elementAt(i);
            if (part.drawLayer >= 0 && part.hasFlags(-2147483640)) {
                part.draw(g);
            }
        }
    }

    /** Forgets the fight: at each stage start and after game over. */
    public final void resetState() {
        parts.removeAllElements();
        pendingAction = -1;
        Monster.pushCount = 0;
    }
}
