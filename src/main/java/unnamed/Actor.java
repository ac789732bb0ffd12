/*
 * Implements the shared actor base. It holds a fixed-point position and velocity, a 30-bit state
 * flag word, and an AnimatedSprite whose box array supplies the body rectangle (entries 0–3) and
 * the attack rectangle (entries 4–7). It also keeps a per-actor stats table beside the persistent
 * record in GameData.actorData. An actor takes a pool slot in activate, is set up by reset (which
 * registers it with World and runs one updateLogic), and is driven each frame by updateLogic,
 * updateMovement for terrain collision and scanTiles for contact flags; release returns it. A hit
 * takes two steps: the attacker's recordHit fills the target's aiCache and sets flag 0x800000, and
 * the target settles the damage in its next updateLogic. The static boxA and boxB are scratch
 * rectangles shared by every actor, so a result held in them lasts only until the next collision
 * helper runs.
 */
package unnamed;

import java.util.Vector;

import game.GameMath;
import game.MainCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * 通用实体基类（Actor）：
 * <p>
 * 统一维护坐标、动画、碰撞盒与属性表。
 * </p>
 */
public class Actor implements Tuning {

    // ==================================================
    // Fields
    // ==================================================

    // ---------- Identity & Instance ----------
    public boolean hidden = false;
    int reserved;
    public static Actor target;
    public static Actor lastTarget;
    public AnimatedSprite animation;
    public int slot;
    public int actorId;
    public int typeId;
    public int variant;
    private int parentId = -1;

    // ---------- Position & Motion ----------
    public int posX;
    /**
     * posX, posY, prevX and prevY are fixed point with 8 fraction bits. Every conversion to pixels
     * in this class is a right shift by 8, so 0x1400 is pixel 20.
     */
    public int posY;
    public int prevX;
    public int prevY;
    /**
     * Velocities and accelerations use the same 8-bit fixed-point scale. applyVelocity and
     * updateMovement add them once per call, divided by three while Hud.slowMotion is on.
     */
    public int velX;
    public int velY;
    private int accelX;
    public int accelY;
    public int drawLayer;
    public int actionId;
    public int spriteId;
    public int animId;
    public int cooldown;
    public boolean inactive;
    /**
     * Static scratch rectangles laid out as left, top, right, bottom. Every actor reuses them in
     * collidesWith, touches, attackHits, canSee, probeCollision, updateMovement and more, so copy
     * the contents out before calling another helper.
     */
    public static short[] boxA = new short[4];
    public static short[] boxB = new short[4];
    /** 状态位（高两位仅作为掩码标记，不写入） */
    public int stateFlags;
    public int timer;
    public boolean moving;
    public int recoilX;
    public int recoilY;
    public boolean flashing;
    /**
     * Animation that updateFlash sets when the flash ends and loopAnim is true.
     */
    public int pendingAnim;
    public int delayAnim;
    /**
     * Counts frames down before delayAnim starts. updateFlash sets it to -1 once delayAnim is
     * applied, so the delayed animation starts only once.
     */
    public int delayCounter;
    /**
     * Number of 4-tick timer periods the flash still lasts; updateFlash ends the flash when it
     * reaches 0.
     */
    public int flashTimer;
    public boolean loopAnim;
    public boolean movingDown;
    /**
     * Index uses in this class: 1 is health, clamped to 0..stats[2]; 3 is clamped to 0..stats[4];
     * 5 adds to attack damage and kill rewards; 7 is experience, measured against the threshold in
     * 15; 19 is the level; 25 and 26 hold the new and previous action; 27 to 32 hold path setup
     * and state.
     */
    public short[] stats = new short[39];
    /**
     * Cleared to zero on every reset.
     */
    public int[] values = new int[23];
    /**
     * Set at the end of reset. While a path is being stepped, updateLogic returns false until it
     * is set.
     */
    boolean initialized;
    public int prevAction;
    /**
     * Row index into the current track in GameData.trackData, or -1 outside a scene sequence.
     * tryDeactivate refuses to free the slot while it is set and a track is running.
     */
    public int sequence;
    /**
     * Key index that updateSequence resumes from. It walks backward or forward from here, not from
     * the first key.
     */
    public int frameIndex = 0;
    public byte[][] frameDataA;
    public byte[][] frameDataB;
    public short tagValue;
    public short tagCounter = 0;
    public byte[] tagData;
    public boolean removed;

    // ---------- Script ----------
    /** 由 Progress 的脚本移动 / 脚本动作驱动 */
    public boolean inMoveScript;
    public boolean inActionScript;
    /** 脚本移动或动作已完成（Progress.waitActor 等待它） */
    public boolean finished;
    /** 脚本移动的目标 x（像素） */
    public int scriptX;

    // ---------- Camera ----------
    public static int cameraFlags;
    /**
     * Per-actor fallback bytes that updateCamera uses when the matching byte of cameraFlags is
     * zero.
     */
    public int cameraOffset;
    public static int cameraLockX;
    public static int cameraLockY;
    /**
     * Kept between calls: when mode bit 0x10000000 or 0x40000000 is set without 0x20000000,
     * updateCamera reuses the previous value.
     */
    private int cameraY;

    // ---------- Collision ----------
    private int stepX;
    private int stepY;
    /**
     * Body box in world pixels at the start of updateMovement. tmpBounds holds the same box swept
     * to the requested position and then clipped.
     */
    private short[] bounds;
    private short[] clipRect;
    private boolean clipEnabled;
    /** 碰撞选项位 */
    public int collFlags;
    /**
     * Extra horizontal push added to velX for one updateMovement, then cleared. Hits and
     * end-of-animation moves use it for types with type flag 8, so the push is collision-checked.
     */
    public int forceX;
    private int collMask;
    private int collResult;
    /**
     * prevBounds holds the clipped box of the last sweep and lastBounds the starting box. Their
     * difference on the leading edges is the move that terrain allowed.
     */
    private int[] prevBounds;
    private int[] lastBounds;
    private short[] tmpBounds;
    /**
     * Set by scanTiles when the box is outside the vertical map range, or when tile id 14 lies
     * under the centre or under the front-to-back floor row.
     */
    public boolean inHazard;
    public boolean blockedAhead;   // 前方墙
    public boolean blockedBehind;  // 后方墙
    public boolean blockedAbove;   // 头顶 block
    public boolean blockedBelow;   // 脚下 block
    public boolean groundAhead;
    public boolean groundBehind;
    /**
     * ledgeX and ledgeY are fixed-point anchor coordinates. scanTiles writes them for grab edges,
     * tile 16 and ladders alike, so read them only together with the flag that was set.
     */
    boolean ledgeFound;
    int ledgeX;
    int ledgeY;
    public boolean ladderAbove;
    public boolean ladderBelow;
    /**
     * Set by scanTiles when the floor row contains tile 11: it is -dir when the next cell in
     * direction dir is below 10, and dir otherwise.
     */
    private int slopeDir;
    /**
     * Bit t of these masks covers tile id t as returned by tileAt. floorMask holds every wallMask
     * bit plus one more, so each wall tile also counts as floor. platformMask is bit 17, the same
     * id that scanTiles treats as solid only while moving down.
     */
    private static int platformMask = 131072;
    private static int floorMask = 101504;
    private static int wallMask = 101376;
    /**
     * Indexed by box side. The snapped edge is (cell + bounceX) * 16 + bounceY: side 0 gives
     * cell*16+16, side 2 gives cell*16-1, side 1 gives row*16+16 and side 3 gives row*16-1. For
     * example, moving right into wall column 5 leaves the right edge at 79.
     */
    private static final short[] bounceX = {1, 1, 0, 0};
    private static final short[] bounceY = {0, 0, -1, -1};
    /**
     * Filled by recordHit: [0] animation to play, [1] frame, [2] push in pixels signed by the
     * attacker's facing, [3] damage, [4] the attacker's facing. Entries that are not written stay
     * 255.
     */
    private int[] aiCache;
    /**
     * Set from the attacker's facing when a hit is settled; 0 means the actor's own facing
     * applies. updateLogic uses it for the end-of-animation move, and setAnimation resets it to 0.
     */
    private int hitDirection;
    boolean landed;
    private byte hitLeft;
    private byte hitUp;
    private byte hitRight;
    private byte hitDown;
    /**
     * Direction bits from probeCollision saved when a link is made (1 up, 2 down, 4 front, 8
     * back). resolveLinkedCollision reads them to decide how to snap.
     */
    public int blockFlags;

    // ---------- Relations & Control ----------
    public Actor linkedActor;
    public boolean aiEnabled;
    /**
     * One row per path segment: [0] shape index into FxTable.offsetTable, [1] repeat count, [2]
     * repeats done, [3] next step, [4] animation.
     */
    private short[][] path;
    /**
     * Number of full path loops already played, compared with stats[30] in updateLogic.
     */
    private int pathRepeats;

    /**
     * getSavedFields returns this list paired with an empty array.
     */
    public static final byte[] savedWords = {2, 3, 8, 9, 7};
    /**
     * Each element is a String[3]: the text, its age in frames, and its style (0 small digits, 1
     * large digits).
     */
    Vector textPopups;
    /**
     * -1 means no bubble. setBubble compares against it so that repeating the same id does
     * nothing.
     */
    private int bubbleId;
    private AnimatedSprite bubble;
    private static byte dropIdCount = 5;
    /**
     * Only entry 0 is read here: a negative value disables the low-health spawn, and
     * checkLowHpSpawn sets it to -1 after one use.
     */
    public int[] dropIds;
    /**
     * Health at or below which checkLowHpSpawn fires; shared by all actors.
     */
    public static short dropHealth;
    public short aimTime;
    public short throwdx;
    public short throwdy;
    public short throwpower;
    /**
     * attackNearby skips actors where this is false. The constructor sets it to false.
     */
    public boolean attackable;
    public boolean inWater;
    /**
     * Call counter for everyTicks. A negative value is reset to 0 before counting.
     */
    private int tickCount;
    /**
     * Fixed-point point where the last traceRay stopped, whether by a hit, terrain, the screen
     * edge or running out of steps. castRay draws its beam to this point.
     */
    int rayEndX;
    int rayEndY;

    /**
     * Allocates every per-actor array once. reset clears values and the popups but reuses these
     * arrays, so one pooled Actor can be activated many times.
     */
    public Actor() {
        bounds = new short[4];
        this.clipRect = new short[4];
        this.prevBounds = new int[4];
        this.lastBounds = new int[4];
        this.tmpBounds = new short[4];
        this.aiCache = new int[5];
        this.aiEnabled = true;
        this.pathRepeats = 0;
        this.textPopups = new Vector();
        this.bubbleId = -1;
        dropIds = new int[dropIdCount];
        this.attackable = false;
        tickCount = 0;
    }

    /**
     * 重置角色的各种运动参数及状态
     */
    public void reset() {
        // Runs after activate or spawnCopy have filled typeId, spriteId and animId. It clears
        // motion and per-run state, then plays animId, registers with World and runs one
        // updateLogic.
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;

        cooldown = 0;

        // 根据角色类型获取绘制层
        drawLayer = GameData.drawLayers[typeId];

        timer = 0;

        // Sets state bit 0x400000 before setAnimation, so the first animation also loads its
        // built-in velocity and acceleration.
        addFlags(1077936128);

        // 记录当前坐标
        prevX = posX;
        prevY = posY;
        inactive = false;

        parentId = -1;

        moving = false;
        flashing = false;
        movingDown = false;
        landed = false;

        // 若尚未创建动画对象，则根据动画表创建
        if (animation == null && spriteId != -1) {
            // The sprite is created only once per pooled object; later resets reuse it, and
            // unlinkFromWorld disposes of it.
            animation = new AnimatedSprite(GameData.animations[spriteId], posX >> 8, posY >> 8);
        }

        // 清空所有扩展参数
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }

        // Leaves any scene sequence and drops the link; a reused slot must not keep the previous
        // actor's platform.
        sequence = -1;
        linkedActor = null;

        // 清除文字弹出对象
        textPopups.removeAllElements();

        // Must come after the motion fields are zeroed, because setAnimation may overwrite velX,
        // velY, accelX and accelY from the animation data.
        setAnimation(animId);

        // 将角色注册进世界
        World.register(this);

        // Masked by addFlags to bit 0x80000.
        addFlags(1074266112);

        initialized = true;

        // One logic pass right away, so that pending hits, path steps and the end-of-animation
        // move apply before the first draw.
        updateLogic();
    }

    /**
     * 尝试释放该角色的槽位
     *
     * @return true 表示成功释放
     */
    public final boolean tryDeactivate() {
        // Frees the slot without touching the stored record. It fails when the slot is already
        // free, while the actor plays in the running track, or while state bit 0x100 is set.
        if (slot < 0) {
            return false;
        }
        // 场景序列播放中不释放
        if (MainCanvas.m_nTrackIndex >= 0 && sequence >= 0) {
            return false;
        }
        // Masked to bit 0x100, which release clears first.
        if (hasFlags(-2147483392)) {
            return false;
        }
        slot = -1;
        return true;
    }

    /**
     * 激活角色逻辑对象
     *
     * @param slotIndex 槽位索引
     * @param actorID   实体数据ID（负数表示动态创建对象）
     * @param force     是否强制激活
     * @return true 表示激活成功
     */
    public final boolean activate(int slotIndex, int actorID, boolean force) {
        // A slot that is in use (>= 0) is never taken over. For record ids (>= 0) the state word,
        // type, position, variant, sprite, animation and action are loaded from the record; for
        // dynamic copies (negative id) only the flags are set, and spawnCopy fills the rest.
        if (slot >= 0) {
            return false;
        }

        this.actorId = actorID;

        if (actorId >= 0) {
            // Must be loaded before the check below, because hasFlags reads stateFlags.
            this.stateFlags = getStat(2);
            // Bit 0x2 is stored in the record by release and startSequence, so a released or
            // sequence-started actor stays inactive unless force is true.
            if (!force && hasFlags(-2147483646)) {
                return false;
            }
            this.typeId = getStat(0);

            // 初始化位置（定点数）
            this.posX = getStat(8) << 8;
            this.posY = getStat(9) << 8;

            this.variant = getStat(5);

            this.spriteId = GameData.spriteTable[typeId];

            this.animId = getStat(7);

            this.actionId = getStat(3);
        } else {
            // Assigned unmasked, so the top bit of the word is set as well. hasFlags ignores the
            // top two bits of the query mask, so only the low bits 0x8 and 0x4 matter to it.
            this.stateFlags = -2147483636;
        }

        // The slot is taken only after every check has passed, so a refused activation leaves the
        // object free.
        this.slot = slotIndex;

        return true;
    }

    /**
     * 解除该实体的关联并销毁动画对象
     */
    public final void unlinkFromWorld() {
        // Called by release only when MainCanvas.deactivateActor returns an actor. It also clears
        // the player's link if it points here, so the player does not keep standing on a freed
        // object.
        if (linkedActor != null) {
            linkedActor = null;
        }

        if (MainCanvas.player.linkedActor == this) {
            MainCanvas.player.linkedActor = null;
        }

        if (animation != null) {
            animation.dispose();
            animation = null;
        }
    }

    /**
     * 将角色释放回对象池
     *
     * @param fullyDetach 未使用
     */
    public final void release(boolean fullyDetach) {
        // Returns the actor to the pool. Bit 0x80 tags the record (isRecordTagged then blocks kill
        // rewards), bit 0x100 is cleared so that tryDeactivate can succeed later, and bit 0x2
        // keeps a later activate without force from reviving it.
        if (slot < 0) {
            return;
        }

        addFlags(-2147483520);
        clearFlags(-2147483392);
        addFlags(-2147483646);

        velX = 0;

        if (actorId >= 0) {
            // Only bits 0x300000ff of the state word are written back to record word 2, so 0x80
            // and 0x2 persist.
            setStateWord((short) 2, stateFlags & 0x300000ff);
        }

        // The successor is read before the slot is handed back. If this slot was
        // MainCanvas.m_nNextStackSlot, the stack pointer moves on to it.
        int index = slot;
        int next = MainCanvas.NEXT[index];

        if (MainCanvas.deactivateActor(slot) != null) {
            unlinkFromWorld();

            if (MainCanvas.m_nNextStackSlot == index) {
                MainCanvas.m_nNextStackSlot = next;
            }
        }

        // A second write; setStateWord returns early for dynamic copies (negative actorId).
        setStateWord((short) 2, stateFlags & 0x300000ff);
    }

    /**
     * 设置该实例在属性表中的指定参数
     *
     * @param statId 属性参数 ID（0~255）
     * @param value  新值
     */
    public final void setStateWord(short statId, int value) {
        if (actorId < 0) {
            return;
        }

        if (actorId >= 0) {
            // The record of actor id starts at GameData.actorOffsets[id], and statId selects one
            // of up to 256 words after it. The value is truncated to short, so only the low 16
            // bits of a flag word are stored.
            GameData.actorData[(statId & 0xff) + GameData.actorOffsets[actorId]] = (short) value;
        }
    }

    /**
     * 设置指定实体的某个属性参数
     *
     * @param id     实体ID
     * @param statId 属性ID（0~255）
     * @param value  新值
     */
    public static void setStateWordOf(int id, short statId, int value) {
        // Same write as setStateWord for any record id; a negative id is ignored.
        if (id < 0) {
            return;
        }
        GameData.actorData[(statId & 0xff) + GameData.actorOffsets[id]] = (short) value;
    }

    /**
     * 检查当前实体是否包含指定状态标志
     *
     * @param flagMask 状态位掩码（可多位组合）
     * @return true 表示所有指定标志位均已被设置
     */
    public final boolean hasFlags(int flagMask) {
        // 去除高两位，只保留低30位用于状态检测
        int mask = flagMask & 0x3fffffff;

        // Every requested bit must be set. For example, hasFlags(-2147483647) tests bit 0x1 alone,
        // the facing-left bit used by setFacing and facingDirection.
        if ((stateFlags & mask) == mask) {
            return true;
        }
        return false;
    }

    /**
     * 检查指定实体的属性字 2 是否带有 0x80 标志
     *
     * @param id     实体 ID
     * @param unused 未使用参数
     */
    public static boolean isRecordTagged(int id, int unused) {
        // Reads record word 2 directly, so it also works for actors that are not active. No bound
        // check is made on id.
        if ((GameData.actorData[2 + GameData.actorOffsets[id]] & 0x80) == 128) {
            return true;
        }
        return false;
    }

    /**
     * 根据水平方向更新角色朝向与显示状态
     *
     * @param dir -1 表示向左；1 表示向右；0 表示保持当前朝向
     */
    public final void setFacing(int dir) {
        // Bit 0x1 of stateFlags records facing left. A zero dir changes neither the flag nor the
        // sprite.
        if (dir < 0) {
            // When the sprite is null, only the flag changes.
            this.addFlags(-2147483647);
            if (this.animation != null) {
                this.animation.setFacing(-1);
                return;
            }
        } else if (dir > 0) {
            this.clearFlags(-2147483647);
            if (this.animation != null) {
                this.animation.setFacing(1);
            }
        }
    }

    /**
     * 获取角色当前朝向方向
     *
     * @return -1 表示向左，1 表示向右
     */
    public final int facingDirection() {
        // Reads only state bit 0x1, so a sprite mirrored some other way is not reflected here.
        if (hasFlags(-2147483647)) {
            return -1;
        }
        return 1;
    }

    /**
     * 将朝向值转换为方向
     *
     * @return 1 表示向右，-1 表示向左
     */
    public static int directionOf(int dir) {
        // Any value other than 1 maps to -1, including 0.
        if (dir == 1) {
            return 1;
        }
        return -1;
    }

    /**
     * 设置实体的位置坐标（单位：像素，内部以定点数存储）
     */
    public final void setPosition(int x, int y) {
        // Takes whole pixels and stores them shifted into fixed point.
        this.posX = x << 8;
        this.posY = y << 8;
    }

    /**
     * 判断另一角色是否位于当前角色的朝向一侧
     */
    public final boolean isFacing(Actor other) {
        // XOR with a facing of 1 keeps the sign of posX - other.posX, and XOR with -1 flips it.
        // Example: posX 100, other 150: -50^1 < 0 is true when facing right, and -50^-1 = 49 is
        // false when facing left. At equal positions only a left-facing actor counts as facing.
        if ((posX - other.posX ^ facingDirection()) < 0) {
            return true;
        }
        return false;
    }

    /**
     * 为当前实体添加指定的状态标志位
     */
    public final void addFlags(int flags) {
        // The top two bits of the argument are always dropped, so the sign-bit constants used as
        // flag ids only select their low bits.
        this.stateFlags |= flags & 0x3fffffff;
    }

    /**
     * 清除当前实体的指定状态标志位
     */
    public final void clearFlags(int flags) {
        // Clears only the low 30 bits of the mask, mirroring addFlags.
        this.stateFlags &= ~(flags & 0x3fffffff);
    }

    /**
     * 检查当前角色类型是否具备指定的属性
     */
    public final boolean hasTypeFlag(int flag) {
        // Looks the bits up in the per-type table GameData.typeFlags by typeId; any single
        // matching bit is enough.
        if ((GameData.typeFlags[typeId] & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断当前实体是否与另一个实体发生碰撞
     */
    public final boolean collidesWith(Actor other) {
        // Compares both body boxes at their current pixel positions, through the shared scratch
        // boxes.
        fillBounds(1, boxA);
        other.fillBounds(1, boxB);
        return GameMath.overlaps(boxA, boxB);
    }

    /**
     * 将指定实体属性数据中的碰撞盒复制到输出数组中
     *
     * @param id  实体ID
     * @param out 输出数组（长度至少为4）
     * @return 传入的 out
     */
    public static short[] copyBoxOf(int id, short[] out) {
        // 属性表中偏移 10 起的 4 个值为左、上、右、下
        System.arraycopy(GameData.actorData, GameData.actorOffsets[id] + 10, out, 0, 4);
        return out;
    }

    /**
     * 读取当前实体的指定属性值
     * <p>动态生成的实例（actorId &lt; 0）读取其来源实体的属性。</p>
     *
     * @param index 属性索引（0~255）
     * @return 属性值，无来源实体时返回 0
     */
    public final short getStat(int index) {
        // Negative ids read their template's record through parentId, which spawnCopy sets; with
        // no parent the result is 0. The index is masked to 0..255.
        if (actorId < 0) {
            if (parentId < 0) {
                return 0;
            }
            return GameData.actorData[(index & 0xff) + GameData.actorOffsets[parentId]];
        }
        return GameData.actorData[(index & 0xff) + GameData.actorOffsets[actorId]];
    }

    /**
     * 填充当前实体的世界坐标碰撞框
     *
     * @param mode   1 表示身体框，其他值表示攻击框
     * @param result 输出 [left, top, right, bottom]
     */
    public final void fillBounds(int mode, short[] result) {
        // Any mode other than 1 selects the attack rectangle (box entries 4–7). The result is in
        // world pixels because the box offsets are shifted by posX and posY.
        int offset = (mode == 1) ? 0 : 4;

        System.arraycopy(animation.box, offset, result, 0, 4);

        GameMath.translateBox(result, posX >> 8, posY >> 8);
    }

    /**
     * Gives the attack box relative to the actor's own origin. mode is ignored.
     */
    final void copyAttackBox(int mode, short[] out) {
        System.arraycopy(animation.box, 4, out, 0, 4);
    }

    /**
     * The value is fixed point, unlike setPosition.
     */
    public final void setPosX(int x) {
        posX = x;
    }

    /**
     * Gives the body box relative to the actor's own origin. mode is ignored.
     */
    public final void copyBodyBox(int mode, short[] out) {
        System.arraycopy(animation.box, 0, out, 0, 4);
    }

    /**
     * An action of -1 is ignored. Otherwise the action is written to record word 3, the old one is
     * kept in prevAction and stats[26], the new one goes in stats[25], and the logic timer
     * restarts.
     */
    public boolean setAction(int action) {
        if (action == -1) {
            return false;
        }

        setStateWord((short) 3, action);
        prevAction = actionId;
        actionId = action;
        // Done before timer is cleared; the sprite's own timer is restarted at 15.
        animation.setTimer(15);
        short curAction = (short) prevAction;
        short nextAction = (short) actionId;
        this.stats[25] = nextAction;
        this.stats[26] = curAction;
        timer = 0;
        // Action 4 also sets state bit 0x200000.
        if (action == 4) {
            addFlags(1075838976);
        }
        return true;
    }

    public final void setAnimation(int id) {
        // -1 marks an action without an animation of its own in Monster's tables (e.g. class 53's
        // pose 10): the current animation goes on.
        if (id < 0) {
            return;
        }
        animId = id;
        if (animation == null) {
            System.out.println(new StringBuffer().append("actorID>>>").append(actorId)
                    .append(">>>>\u7684\u52a8\u753b\u6570\u636e\u4e3anull").toString());
            return;
        }
        // Facing and position are pushed into the sprite before play, so the new animation starts
        // mirrored correctly and at the right place.
        animation.setFacing(facingDirection());
        animation.setPosition(posX >> 8, posY >> 8);
        animation.play(id);
        // Bit 0x400000 is set again at the end of every call, so once reset has set it, every
        // later setAnimation reloads the motion bytes.
        if (hasFlags(1077936128)) {
            // 动画自带的初速度与加速度
            byte[] motion = animation.initialVelocity();
            // The four signed bytes become fixed-point values, so a byte of 3 gives velX 768,
            // which is 3 px per update.
            velX = motion[0] << 8;
            velY = motion[1] << 8;
            accelX = motion[2] << 8;
            accelY = motion[3] << 8;
            // Mirrored for a left-facing actor, so the motion bytes always describe the forward
            // direction.
            if (hasFlags(-2147483647)) {
                velX = -velX;
                accelX = -accelX;
            }
        }
        addFlags(1077936128);
        // Each new animation drops the stored hit direction, so the next end-of-animation move
        // uses the actor's facing unless a hit sets it again.
        hitDirection = 0;
    }

    public final void playAnimationOnce(int id, int reserved1, int reserved2) {
        if (animation == null) {
            return;
        }
        // Sets one repetition before setAnimation plays the clip; subIndex is set to 1 only after
        // play.
        animation.setRepeat(1);
        setAnimation(id);
        animation.subIndex = 1;
    }

    public final void tickAnimation() {
        if (animation == null) {
            return;
        }
        animation.tick();
    }

    public final void checkSequenceTrigger() {
        // Starts the sequence only in state 4, with World neither locked nor paused, and only when
        // the player's body overlaps this actor's stored record box.
        if (MainCanvas.curState == 4 && World.lockCount == 0 && World.pauseCount == 0 && canSee(MainCanvas.player)) {
            startSequence();
        }
    }

    public final void startSequence() {
        // Nothing happens while the player's health is zero.
        if (MainCanvas.player.stats[1] > 0) {
            // Only one actor drives the track: a different previous track actor leaves its
            // sequence and is released.
            if (MainCanvas.m_trackActor != null && MainCanvas.m_trackActor != this) {
                MainCanvas.m_trackActor.sequence = -1;
                MainCanvas.m_trackActor.release(false);
            }
            // Bit 0x2 is set and stored in the record, so the same trigger will not reactivate on
            // a later activate.
            addFlags(-2147483646);
            if (actorId >= 0) {
                setStateWord((short) 2, stateFlags & 0x300000ff);
            }
            // Frame count -1 marks the track as just started.
            MainCanvas.m_nTrackIndex = MainCanvas.findTrackForActor(actorId);
            MainCanvas.m_nTrackActorId = actorId;
            MainCanvas.m_trackActor = this;
            MainCanvas.m_nFrameCount = -1;
        }
    }

    /**
     * 按场景序列关键帧（每帧 9 字节）更新位置与动画
     */
    public final void updateSequence() {
        byte[] keys;
        // The keys are 9-byte records: frame number in bytes 0–1, animation in byte 2, x in bytes
        // 4–5, y in bytes 6–7, and flags in byte 8.
        int count = (keys = GameData.trackData[MainCanvas.m_nTrackIndex][sequence]).length / 9;
        int base;
        while (true) {
            base = frameIndex * 9;
            byte keyFlags = keys[base + 8];
            // Applies a key only when the track's frame count equals its frame, and only on every
            // third track tick.
            if (MainCanvas.m_nFrameCount == GameMath.readShort(keys[base], keys[base + 1])) {
                if (MainCanvas.m_nTrackTick % 3 == 0) {
                    // Key flag 2 clears state bit 0x8, and its absence sets it.
                    if ((keyFlags & 2) == 2) {
                        clearFlags(-2147483640);
                    } else {
                        addFlags(-2147483640);
                    }
                    // Key flag 1 makes the actor face left.
                    if ((keyFlags & 1) == 1) {
                        addFlags(-2147483647);
                    } else {
                        clearFlags(-2147483647);
                    }
                    // Key flag 8 ends this actor's part in the sequence and keeps the actor.
                    if ((keyFlags & 8) == 8) {
                        sequence = -1;
                        return;
                    }
                    // Key flag 4 ends the part and releases every actor except the one that owns
                    // the track.
                    if ((keyFlags & 4) == 4 && actorId != MainCanvas.m_nTrackActorId) {
                        sequence = -1;
                        release(false);
                        return;
                    }
                    // Key positions are whole pixels, shifted into fixed point.
                    int anim = keys[base + 2] & 0xff;
                    posX = GameMath.readShort(keys[base + 4], keys[base + 4 + 1]) << 8;
                    posY = GameMath.readShort(keys[base + 6], keys[base + 6 + 1]) << 8;
                    // Actors whose type has class id 2 turn certain animation numbers into HUD
                    // cues: 1 and 2 switch slow motion on and off, and 9 to 11 select bar modes 1,
                    // 2 and 0.
                    if (GameData.classIds[typeId] == 2) {
                        if (anim == 1) {
                            Hud.slowMotion = true;
                        } else if (anim == 2) {
                            Hud.slowMotion = false;
                        }
                        if (anim == 9) {
                            Hud.setBarMode(1);
                        } else if (anim == 10) {
                            Hud.setBarMode(2);
                        } else if (anim == 11) {
                            Hud.setBarMode(0);
                        } else if (anim != 12 && anim != 13 && spriteId == 3) {
                            MainCanvas.onSequenceCue();
                        }
                    }
                    // The key's animation is played in every case, cue numbers included.
                    setAnimation(anim);
                }
                break;
            }
            // Stops searching when the frame is past the last key (read unsigned) or lies strictly
            // between this key and the next; the interpolation below then works from the current
            // key.
            if (MainCanvas.m_nFrameCount > (GameMath.readShort(keys[keys.length - 9], keys[keys.length - 9 + 1]) & 0xffff)
                    || MainCanvas.m_nFrameCount > GameMath.readShort(keys[base], keys[base + 1])
                    && MainCanvas.m_nFrameCount < GameMath.readShort(keys[base + 9], keys[base + 1 + 9])) {
                break;
            }
            // Steps backward for an earlier frame. Running off the first key clears bit 0x8,
            // resets the index to 0 and exits without moving the actor.
            if (MainCanvas.m_nFrameCount < GameMath.readShort(keys[base], keys[base + 1])) {
                frameIndex--;
                if (frameIndex < 0) {
                    clearFlags(-2147483640);
                    frameIndex = 0;
                    return;
                }
                continue;
            }
            // Steps forward once the next key has been reached.
            if (MainCanvas.m_nFrameCount >= GameMath.readShort(keys[base + 9], keys[base + 1 + 9])) {
                frameIndex++;
            }
        }
        if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
            // 无速度时在相邻关键帧之间线性插值
            if (frameIndex < count - 1) {
                // Interpolation runs only when the actor has no velocity or acceleration, and
                // never past the last key.
                short fromX = GameMath.readShort(keys[base + 4], keys[base + 4 + 1]);
                short fromY = GameMath.readShort(keys[base + 6], keys[base + 6 + 1]);
                short toX = GameMath.readShort(keys[base + 4 + 9], keys[base + 4 + 9 + 1]);
                short toY = GameMath.readShort(keys[base + 6 + 9], keys[base + 6 + 9 + 1]);
                // Spans are counted in track ticks, three per frame. Example: keys at frames 10 (x
                // 100) and 20 (x 160) with track tick 45 give span 30 and elapsed 15, so x = 100 +
                // 60*15/30 = 130.
                int span = (GameMath.readShort(keys[base + 9], keys[base + 1 + 9]) - GameMath.readShort(keys[base], keys[base + 1])) * 3;
                int elapsed = MainCanvas.m_nTrackTick - GameMath.readShort(keys[base], keys[base + 1]) * 3;
                posX = fromX + (toX - fromX) * elapsed / span << 8;
                posY = fromY + (toY - fromY) * elapsed / span << 8;
            }
            return;
        }
        // Otherwise the actor moves under its own motion, slowed by scaleStep.
        velX += scaleStep(accelX);
        velY += scaleStep(accelY);
        posX += scaleStep(velX);
        posY += scaleStep(velY);
    }

    /** 脚本移动：按当前速度带地形碰撞走一帧，停下即完成 */
    public void updateMoveScript() {
        // Runs one normal movement step, then checks whether the script target scriptX, in pixels,
        // was reached.
        int fromX = posX;
        updateMovement();
        // Done at scriptX, or when a wall held the actor back; it then stands (animation 0).
        finished = posX == fromX || (velX > 0 ? posX >= scriptX << 8 : posX <= scriptX << 8);
        // A finished move stops the actor and sets animation 0. The target x is written only when
        // the actor actually moved; a wall stop keeps the blocked position. Progress.moveCount is
        // decremented once per finished move.
        if (finished) {
            // Written only when the actor actually moved, so a wall stop keeps the blocked
            // position.
            if (posX != fromX) {
                posX = scriptX << 8;
            }
            velX = 0;
            setAnimation(0);
            inMoveScript = false;
            Progress.moveCount--;
        }
    }

    /** 脚本动作：播放当前动画，播到结尾（标记 4）即完成 */
    public void updateActionScript() {
        tickAnimation();
        // An actor without a sprite finishes at once. Otherwise it finishes when the sprite
        // reports mark 4, and Progress.actionCount is decremented once.
        finished = animation == null || animation.hasMark(4);
        if (finished) {
            inActionScript = false;
            Progress.actionCount--;
        }
    }

    /** 慢动作时步长缩为三分之一 */
    private static int scaleStep(int value) {
        // Integer division truncates toward zero, so with slow motion on, a step of 2 (below one
        // third of a unit) becomes 0.
        if (Hud.slowMotion) {
            return value / 3;
        }
        return value;
    }

    /**
     * Asks World to claim the actor. It returns true only when removed is set by the time
     * World.claim returns. Nothing happens for a negative variant (spawned copies use -1), an
     * already removed actor, or a frozen World; when the claim runs, stats[25] and stats[26] are
     * reset to -1.
     */
    public final boolean tryGrab() {
        if (variant >= 0 && !removed && !World.frozen) {
            World.claim(this);
            stats[25] = -1;
            stats[26] = -1;
            if (removed) {
                return true;
            }
        }
        return false;
    }

    public final void updateCamera() {
        // Builds the effective word: the mode bits from cameraFlags, and each offset byte from
        // cameraFlags when that byte is nonzero, otherwise from cameraOffset.
        int mode = cameraFlags & ~0xffffff;
        int withY = mode | ((cameraFlags & 0xff) != 0 ? cameraFlags : cameraOffset) & 0xff;
        int flags = withY | ((cameraFlags & 0xff00) != 0 ? cameraFlags : cameraOffset) & 0xff00;
        // With neither 0x10000000 nor 0x40000000 set, the view follows the actor vertically. A low
        // byte of 8 is neutral; 10 puts the view 2*CAMERA_STEP_Y pixels above the actor's y.
        if ((flags & 0x10000000) == 0 && (flags & 0x40000000) == 0) {
            cameraY = (posY >> 8) - ((flags & 0xff) - 8) * Tuning.CAMERA_STEP_Y;
        } else if ((flags & 0x20000000) != 0) {
            cameraY = Viewport.centerY;
        }
        // A second byte of 8 is neutral. For 10 the view sits two steps ahead of the actor,
        // mirrored for a left-facing actor, but only when the byte comes from cameraOffset.
        int shiftX = ((flags & 0xff00) - 2048 >> 8) * Tuning.CAMERA_STEP_X;
        if (facingDirection() == -1 && (cameraFlags & 0xff00) == 0) {
            shiftX = -shiftX;
        }
        int cameraX = (posX >> 8) - shiftX;
        // The lock modes pin x (0x2000000), y (0x4000000) or both (0x8000000) to the stored lock
        // point. The x locks also keep the actor inside the locked view.
        if ((flags & 0x2000000) != 0) {
            cameraX = cameraLockX;
            clampToCameraBounds();
        } else if ((flags & 0x4000000) != 0) {
            cameraY = cameraLockY;
        } else if ((flags & 0x8000000) != 0) {
            cameraX = cameraLockX;
            cameraY = cameraLockY;
            clampToCameraBounds();
        }
        // Mode 0x40000000 holds the view still, overriding the locks above.
        if ((flags & 0x40000000) != 0) {
            cameraX = Viewport.centerX;
            cameraY = Viewport.centerY;
        }
        Viewport.lookAt(cameraX, cameraY);
        // With no mode bit set, the request is cleared after one use.
        if ((flags & 0x2000000) == 0 && (flags & 0x4000000) == 0 && (flags & 0x8000000) == 0 && (flags & 0x10000000) == 0
                && (flags & 0x40000000) == 0 && (flags & 0x20000000) == 0) {
            cameraFlags = 0;
        }
    }

    /** 将角色限制在镜头中心左右 120 像素内 */
    private void clampToCameraBounds() {
        // The inset is the absolute offset of the body edge on the facing side: box[0] when facing
        // right, box[2] when facing left.
        short edge = facingDirection() == 1 ? animation.box[0] : animation.box[2];
        // Clamps only while the actor is moving toward the boundary, or standing still, and kills
        // its horizontal motion. Example: centre 200 and edge -6 put the left stop at pixel 86.
        if (posX <= Viewport.centerX - 120 + Math.abs(edge) << 8 && velX <= 0) {
            posX = Viewport.centerX - 120 + Math.abs(edge) << 8;
            accelX = 0;
            velX = 0;
            return;
        }
        if (posX >= Viewport.centerX + 120 - Math.abs(edge) << 8 && velX >= 0) {
            posX = Viewport.centerX + 120 - Math.abs(edge) << 8;
            accelX = 0;
            velX = 0;
        }
    }

    public final void clampToBounds(short[] area) {
        // Skipped for actors with state bit 0x80, which release sets.
        if (hasFlags(-2147483520)) {
            return;
        }
        short edge = facingDirection() == 1 ? animation.box[0] : animation.box[2];
        // The same edge clamp as clampToCameraBounds against area[0] and area[2], but velocity is
        // kept.
        if (posX <= area[0] + Math.abs(edge) << 8 && velX <= 0) {
            posX = area[0] + Math.abs(edge) << 8;
            return;
        }
        if (posX >= area[2] - Math.abs(edge) << 8 && velX >= 0) {
            posX = area[2] - Math.abs(edge) << 8;
        }
    }

    /**
     * Counts down by one per call and never goes below 0. takeDamage ignores hits while it is
     * above 0.
     */
    public final void tickCooldown() {
        cooldown--;
        if (cooldown <= 0) {
            cooldown = 0;
        }
    }

    /** 以碰撞框的指定边为锚点切换动画 */
    public final void setAnimationAnchored(int id, int anchorX, int anchorY) {
        // Keeps the chosen box edge fixed in the world while the box changes. Example: an old
        // bottom offset of 0 and a new one of 10 lower posY by 10 px, so the new bottom lands
        // where the old one was. An anchor of -1 leaves that axis alone.
        if (anchorX != -1) {
            posX += animation.box[anchorX] << 8;
        }
        if (anchorY != -1) {
            posY += animation.box[anchorY] << 8;
        }
        setAnimation(id);
        if (anchorX != -1) {
            posX -= animation.box[anchorX] << 8;
        }
        if (anchorY != -1) {
            posY -= animation.box[anchorY] << 8;
        }
    }

    /**
     * Clears all collision options and the one-shot push and clip, so the next updateMovement
     * skips terrain collision until collFlags is set again.
     */
    public final void resetCollision() {
        collFlags = 0;
        forceX = 0;
        collMask = 0;
        collResult = 0;
        resetClip(null);
    }

    /**
     * Opens the clip rectangle to the full short range and disables it.
     */
    private void resetClip(short[] unused) {
        clipRect[0] = -32767;
        clipRect[1] = -32767;
        clipRect[2] = 32767;
        clipRect[3] = 32767;
        clipEnabled = false;
    }

    /**
     * 带地形碰撞的移动更新
     */
    public final void updateMovement() {
        // Collision option 0x1000000 turns on the terrain sweep; without it the actor moves by raw
        // velocity. Either way, collision option 0x20 stops position and velocity from being
        // updated.
        if ((collFlags & 0x1000000) != 0) {
            collResult = 0;
            fillBounds(1, bounds);
            // A zero-width or zero-height body box skips the sweep, and the last stepX and stepY
            // are used.
            if (bounds[0] != bounds[2] && bounds[1] != bounds[3]) {
                // forceX joins the horizontal motion for this call only.
                int dx = velX + forceX;
                int dy = velY;
                // Collision option 1 with no vertical speed probes 20 px (5120 >> 8) down, so a
                // standing actor stays glued to the ground; result bit 1 marks this.
                if (velY == 0 && (collFlags & 1) != 0) {
                    collResult |= 1;
                    dy = 5120;
                }
                // The leading sides are chosen by sign: right (2) or left (0), and bottom (3) or
                // top (1).
                int sideX = dx >= 0 ? 2 : 0;
                int sideY = dy >= 0 ? 3 : 1;
                // Only the leading edges of the copy are pushed out by the motion, so the swept
                // box spans from start to destination.
                System.arraycopy(bounds, 0, tmpBounds, 0, 4);
                tmpBounds[sideX] += dx >> 8;
                tmpBounds[sideY] += dy >> 8;
                short[] from = bounds;
                short[] to = tmpBounds;
                int hit = 0;
                int hitResult;
                // Terrain is searched only when a leading edge actually moved by at least a whole
                // pixel.
                if (to[sideX] != from[sideX] || to[sideY] != from[sideY]) {
                    // An enabled clip rectangle caps the leading edges first and then switches
                    // itself off, so it applies to one call only.
                    if (clipEnabled) {
                        if (to[sideX] < clipRect[0] || to[sideX] > clipRect[2]) {
                            to[sideX] = clipRect[sideX];
                            hit = 4;
                        }
                        if (to[sideY] < clipRect[1] || to[sideY] > clipRect[3]) {
                            to[sideY] = clipRect[sideY];
                            hit |= 8;
                        }
                        resetClip(null);
                    }
                    // 以 16 像素格子为单位扫描移动路径上的地形
                    int half = sideY >> 1;
                    // Columns run from the start column (or the trailing column) toward the
                    // destination column plus one step; rows run the same way. Both are in
                    // 16-pixel cells.
                    short fromX = from[sideX];
                    int fromY = from[sideY] + half;
                    short backX = from[2 - sideX];
                    short backY = from[4 - sideY];
                    short toX = to[sideX];
                    short toY = to[sideY];
                    int cellFromX = fromX >> 4;
                    int cellBackX = backX >> 4;
                    int cellToX = toX >> 4;
                    int cellFromY = fromY >> 4;
                    int cellBackY = backY >> 4;
                    int cellToY = toY >> 4;
                    // The direction of travel: -1 or +1 for columns and rows.
                    int stepCol = sideX - 1;
                    int stepRow = sideY - 2;
                    int sameRow;
                    // When the sweep stays in one row, the scan starts at the leading column;
                    // otherwise it starts at the trailing column, so cells the body already covers
                    // are rechecked.
                    int col = (sameRow = cellFromY == cellToY ? 1 : 0) != 0 ? cellFromX : cellBackX;
                    int endCol = cellToX + stepCol;
                    int endRow = cellToY + stepRow;
                    // Recorded for scanTiles, which counts platform tile 17 as floor only while
                    // the actor moves down.
                    movingDown = stepRow == 1;
                    columns: while (col != endCol) {
                        if (sameRow == 0) {
                            sameRow = col == cellFromX ? 1 : 0;
                        }
                        int rowCheck = sameRow == 0 ? 1 : 0;
                        int rowStart = sameRow != 0 ? cellBackY : cellFromY;
                        while (true) {
                            int row = rowStart;
                            if (rowStart != endRow) {
                                if (rowCheck == 0) {
                                    rowCheck = row == cellFromY ? 1 : 0;
                                }
                                int tile = tileCollisionFlags(col, row);
                                // Rows before the leading row are passed over. A floor tile (flag
                                // 8), or a one-way platform (0x200) while moving down, stops the
                                // vertical motion.
                                if (rowCheck == 0 || (tile & 8) == 0 && ((tile & 0x200) == 0 || stepRow != 1)) {
                                    // A wall tile (flag 4) reached in the body band stops
                                    // horizontal motion at the cell edge and moves on to the next
                                    // column.
                                    if (sameRow != 0 && (tile & 4) != 0) {
                                        hit |= 4;
                                        to[sideX] = (short) ((col + bounceX[sideX] << 4) + bounceY[sideX]);
                                        break;
                                    }
                                    rowStart = row + stepRow;
                                    continue;
                                }
                                hit |= 8;
                                // The vertical snap also shortens the row range, so later columns
                                // do not scan past the landing row.
                                to[sideY] = (short) ((row + bounceX[sideY] << 4) + bounceY[sideY]);
                                endRow = row + stepRow;
                            }
                            col += stepCol;
                            continue columns;
                        }
                        break;
                    }
                    hitResult = hit;
                } else {
                    hitResult = 0;
                }
                int collided = hitResult;
                collResult |= collided;
                prevBounds[0] = tmpBounds[0];
                prevBounds[1] = tmpBounds[1];
                prevBounds[2] = tmpBounds[2];
                prevBounds[3] = tmpBounds[3];
                if ((collFlags & 4) != 0) {
                    collResult |= collided;
                }
                lastBounds[0] = bounds[0];
                lastBounds[1] = bounds[1];
                lastBounds[2] = bounds[2];
                lastBounds[3] = bounds[3];
                prevBounds[0] = tmpBounds[0];
                prevBounds[1] = tmpBounds[1];
                prevBounds[2] = tmpBounds[2];
                prevBounds[3] = tmpBounds[3];
                // Allowed movement on each axis, in whole pixels: the clipped leading edge minus
                // the starting one.
                int moveX = prevBounds[sideX] - lastBounds[sideX];
                int moveY = prevBounds[sideY] - lastBounds[sideY];
                // Slope following runs only while moving down or level. The tile under the foot
                // point (origin plus move) is looked up, and if it is not a slope-type tile (mask
                // 0x13f0), the cell one pixel lower is tried.
                if (velY >= 0) {
                    // 斜坡贴地
                    int footX = (posX >> 8) + moveX;
                    // The origin is taken as the foot point, so animations are expected to place
                    // their origin at the feet.
                    int footY = (posY >> 8) + moveY;
                    int cellX = footX >> 4;
                    int cellY = footY >> 4;
                    int tile = MainCanvas.map.tileMap.tileAt(cellX, cellY);
                    int groundY;
                    slope: {
                        int bit;
                        if (((bit = 1 << tile) & 0x13f0) == 0) {
                            cellY = footY + 1 >> 4;
                            tile = MainCanvas.map.tileMap.tileAt(cellX, cellY);
                            if (((bit = 1 << tile) & 0x13f0) == 0) {
                                groundY = -1;
                                break slope;
                            }
                        } else if ((bit & 0x80) != 0) {
                            // For tile 7 (bit 0x80) the cell above is checked first, and the check
                            // falls back to the original cell when that one is not slope-type.
                            tile = MainCanvas.map.tileMap.tileAt(cellX, --cellY);
                            if (((bit = 1 << tile) & 0x13f0) == 0) {
                                cellY++;
                                tile = MainCanvas.map.tileMap.tileAt(cellX, cellY);
                                bit = 1 << tile;
                            }
                        }
                        int surfaceY;
                        // Inside a sloped tile the height depends on the x offset within the cell.
                        // TileMap.lastTileByte bit 0x80 clear reverses the offset and sets result
                        // bit 0x40; when it is set, result bit 0x80 is set instead.
                        if ((bit & 0x1370) != 0) {
                            int offset = footX & 0xf;
                            // Reads the flag byte left by the preceding tileAt call, so no other
                            // tile lookup may come between them.
                            if ((TileMap.lastTileByte & 0x80) == 0) {
                                offset = 16 - offset;
                                collResult |= 0x40;
                            } else {
                                collResult |= 0x80;
                            }
                            if ((bit & 0x70) != 0) {
                                // Tiles 4–6 form a 1:3 slope across three tiles. Example: tile 5,
                                // offset 12 gives surface = (cellY+1)*16 - (16+12)/3 =
                                // (cellY+1)*16 - 9.
                                surfaceY = (cellY + 1 << 4) - ((6 - tile << 4) + offset) / 3;
                            } else if ((bit & 0x300) != 0) {
                                // Tiles 8 and 9 form a 1:2 slope across two tiles and set result
                                // bit 0x100.
                                surfaceY = (cellY + 1 << 4) - ((9 - tile << 4) + offset) / 2;
                                collResult |= 0x100;
                            } else {
                                // Tile 12 is a full diagonal: the surface rises one pixel per
                                // pixel.
                                surfaceY = (cellY + 1 << 4) - offset;
                            }
                        } else {
                            // Tile 7 reaches here and is treated as flat at the top of its cell.
                            surfaceY = cellY << 4;
                        }
                        groundY = surfaceY;
                    }
                    int snapY = groundY;
                    if (groundY >= 0) {
                        // The vertical move is corrected so the foot ends one pixel above the
                        // surface, and result bit 8 records ground contact.
                        moveY += snapY - footY - 1;
                        collResult |= 8;
                    }
                }
                // When the allowed move equals the requested whole pixels, the full fixed-point
                // value is kept so fractions are not lost; otherwise the clipped pixels are used.
                if (dx >> 8 == moveX) {
                    stepX = dx;
                } else {
                    stepX = moveX << 8;
                }
                if (dy >> 8 == moveY) {
                    stepY = dy;
                } else {
                    stepY = moveY << 8;
                }
            }
            // Contact flags are computed for the box where the actor will be after this step,
            // scaled the same way as the move.
            fillBounds(1, boxA);
            if (stepX != 0) {
                boxA[0] += scaleStep(stepX) >> 8;
                boxA[2] += scaleStep(stepX) >> 8;
            }
            if (stepY != 0) {
                boxA[1] += scaleStep(stepY) >> 8;
                boxA[3] += scaleStep(stepY) >> 8;
            }
            scanTiles(boxA, facingDirection());
        } else {
            // Without collision the raw velocity is applied and no contact flags are updated.
            collResult = 0;
            stepX = velX;
            stepY = velY;
        }
        if ((collFlags & 0x20) == 0) {
            posX += scaleStep(stepX);
            posY += scaleStep(stepY);
            velX += scaleStep(accelX);
            velY += scaleStep(accelY);
        }
        // Clearing the steps here stops a later call that skips the sweep from applying them
        // twice.
        stepY = 0;
        stepX = 0;
        // The subclass hook runs after movement and before forceX is cleared, so it still sees
        // this frame's push.
        activity();
        forceX = 0;
        collMask = 0;
    }

    /**
     * Plain Euler step with no terrain: position first, then velocity, both scaled by slow motion.
     */
    public final void applyVelocity() {
        posX += scaleStep(velX);
        posY += scaleStep(velY);
        velX += scaleStep(accelX);
        velY += scaleStep(accelY);
    }

    public final void dropToGround() {
        // A 100 px downward step (25600 >> 8) through the collision sweep snaps the actor onto the
        // floor below; vertical speed is then zeroed. Collision option 0x1000000 must be set for
        // the floor to stop it.
        velY = 25600;
        updateMovement();
        velY = 0;
    }

    /** 水平翻转碰撞框并调转朝向 */
    public final void turnAround() {
        // Mirrors the body box around the origin while keeping its world footprint. Example: a box
        // of -4..12 moves posX 8 px right and becomes -12..4, so the covered pixels stay
        // x-4..x+12.
        short left = animation.box[0];
        short right = animation.box[2];
        posX += left + right << 8;
        animation.setXbox(0, -right);
        animation.setXbox(2, -left);
        // Box entries 8 and 9, and attack entries 4 and 6, are negated in place rather than
        // swapped.
        short box8 = animation.box[8];
        short box9 = animation.box[9];
        animation.setXbox(8, -box8);
        animation.setXbox(9, -box9);
        short box4 = animation.box[4];
        short box6 = animation.box[6];
        animation.setXbox(4, -box4);
        animation.setXbox(6, -box6);
        // Flips the facing bit and the sprite, then reverses horizontal velocity and acceleration
        // so the motion mirrors as well.
        setFacing(-facingDirection());
        animation.setFacing(facingDirection());
        velX = -velX;
        accelX = -accelX;
    }

    /**
     * Resets every contact flag set by scanTiles. slopeDir and the ledge coordinates are kept.
     */
    public final void clearContacts() {
        inHazard = false;
        blockedAhead = false;
        blockedBehind = false;
        blockedAbove = false;
        blockedBelow = false;
        groundAhead = false;
        groundBehind = false;
        ledgeFound = false;
        ladderAbove = false;
        ladderBelow = false;
    }

    /**
     * 扫描碰撞框周围的地图格子，更新接触标记
     *
     * @param area 碰撞框（像素）
     * @param dir  朝向
     */
    public final void scanTiles(short[] area, int dir) {
        // Contact flags describe only this scan. Cells are 16 px and tiles are read raw from the
        // map array, with the low 6 or 7 bits used as the id.
        clearContacts();
        // A box whose bottom is outside the map's pixel height flags a hazard and skips the scan.
        if (area[3] < MainCanvas.map.tileMap.height - 1 && area[3] > 0) {
            // The top is raised to at least pixel 1, so the row above it is never negative.
            if (area[1] <= 0) {
                area[1] = 1;
            }
            // The map borders count as walls, mapped to ahead or behind according to dir.
            if (area[0] <= 1) {
                if (dir > 0) {
                    blockedBehind = true;
                } else {
                    blockedAhead = true;
                }
            }
            if (area[2] >= MainCanvas.map.tileMap.width - 1) {
                if (dir < 0) {
                    blockedBehind = true;
                } else {
                    blockedAhead = true;
                }
            }
            // The inner cells hold the box; the out cells hold the pixel just outside each edge,
            // for probing neighbours. mid is the centre cell.
            int left = area[0] / 16;
            int right = area[2] / 16;
            int top = area[1] / 16;
            int bottom = area[3] / 16;
            int midX = (area[0] + area[2]) / 32;
            int midY = (area[1] + area[3]) / 32;
            int outLeft = (area[0] - 1) / 16;
            int outRight = (area[2] + 1) / 16;
            int outTop = (area[1] - 1) / 16;
            int outBottom = (area[3] + 1) / 16;
            int front;
            int back;
            int frontOut;
            int backOut;
            int edge;
            // The front is the leading side for dir; edge is the pixel inside the front cell used
            // for a grab point (15 right, 0 left).
            if (dir > 0) {
                front = right;
                back = left;
                frontOut = outRight;
                backOut = outLeft;
                edge = 15;
            } else {
                front = left;
                back = right;
                frontOut = outLeft;
                backOut = outRight;
                edge = 0;
            }
            // Start indices of the top and bottom rows in the flat tile array, whose rows are cols
            // entries wide.
            int topRow = top * MainCanvas.map.tileMap.cols;
            int bottomRow;
            int centerCell = (bottomRow = bottom * MainCanvas.map.tileMap.cols) + midX;
            // Tile 14 under the bottom centre flags a hazard and ends the scan with the other
            // flags unset.
            if ((MainCanvas.map.tileMap.tiles[centerCell] & 0x3f) == 14) {
                inHazard = true;
                return;
            }
            // 前方墙
            int frontCell = topRow + frontOut;
            // Every row from top to bottom in the column just past the front: any tile id 10 or
            // above blocks.
            int frontRow = top - 1;
            while (frontRow != bottom) {
                frontRow++;
                if ((MainCanvas.map.tileMap.tiles[frontCell] & 0x7f) >= 10) {
                    blockedAhead = true;
                }
                frontCell += MainCanvas.map.tileMap.cols;
            }
            // 前方可抓取的边缘
            int ledgeCell = topRow + frontOut;
            // Rows from top to the middle in the front column. Tile 11 with a passable tile above
            // marks a grab ledge at the front edge; tile 16 writes the same coordinates without
            // setting ledgeFound.
            int ledgeRow = top - 1;
            while (ledgeRow != midY) {
                ledgeRow++;
                byte tile = MainCanvas.map.tileMap.tiles[ledgeCell];
                if ((tile & 0x3f) == 11) {
                    if ((MainCanvas.map.tileMap.tiles[ledgeCell - MainCanvas.map.tileMap.cols] & 0x7f) < 10) {
                        ledgeFound = true;
                        ledgeX = (front << 4) + edge << 8;
                        ledgeY = (ledgeRow << 4) - 1 << 8;
                    }
                } else if ((tile & 0x3f) == 16
                        && (MainCanvas.map.tileMap.tiles[ledgeCell - MainCanvas.map.tileMap.cols] & 0x7f) < 10) {
                    ledgeX = (front << 4) + edge << 8;
                    ledgeY = (ledgeRow << 4) - 1 << 8;
                }
                ledgeCell += MainCanvas.map.tileMap.cols;
            }
            // 脚下
            int floorCell = bottomRow + front;
            // The floor row is the row under the box when the bottom pixel plus one crosses into
            // it, otherwise the bottom row itself.
            if (outBottom > bottom) {
                floorCell += MainCanvas.map.tileMap.cols;
            }
            // Walks from the front column to the back column inclusive, so groundAhead and
            // groundBehind tell whether each end is supported.
            int floorCol = front + dir;
            while (floorCol != back) {
                floorCol -= dir;
                byte tile = MainCanvas.map.tileMap.tiles[floorCell];
                if ((tile & 0x3f) == 11) {
                    // Records which way the slope tile 11 faces, from whether the next cell is
                    // passable.
                    slopeDir = (MainCanvas.map.tileMap.tiles[floorCell + dir] & 0x3f) < 10 ? -dir : dir;
                }
                // Tile 2 under the feet is a ladder going down; its top centre becomes the anchor
                // point.
                if ((tile & 0x3f) == 2) {
                    ladderBelow = true;
                    ledgeX = (floorCol << 4) + 8 << 8;
                    ledgeY = (bottom << 4) + 16 - 1 << 8;
                }
                // Solid tiles except 17, any slope tile 4–9, and tile 17 while moving down all
                // hold the actor up.
                if ((tile & 0x7f) >= 10 && (tile & 0x7f) != 17 || isSlopeTile(tile) || movingDown && (tile & 0x7f) == 17) {
                    blockedBelow = true;
                    if (floorCol == front) {
                        groundAhead = true;
                    }
                    if (floorCol == back) {
                        groundBehind = true;
                    }
                    if ((tile & 0x3f) == 14) {
                        inHazard = true;
                    }
                }
                floorCell -= dir;
            }
            // 后方墙
            int backCell = topRow + backOut;
            // Every row in the column just past the back edge: any tile id 10 or above blocks
            // behind.
            int backRow = top - 1;
            while (backRow != bottom) {
                backRow++;
                if ((MainCanvas.map.tileMap.tiles[backCell] & 0x7f) >= 10) {
                    blockedBehind = true;
                }
                backCell += MainCanvas.map.tileMap.cols;
            }
            int scanRow;
            // Leaves scanRow equal to bottom; the ladder anchor below uses it.
            for (scanRow = top - 1; scanRow != bottom; scanRow++) {}
            // 头顶
            int headCell = topRow + front;
            // head is the row above the box when the top pixel minus one crosses into it; body is
            // the box's top row.
            int bodyCell = topRow + front;
            // The head row is moved one row up only when the pixel above the top lies in an
            // earlier row.
            if (outTop < top) {
                headCell -= MainCanvas.map.tileMap.cols;
            }
            int headCol = front + dir;
            while (headCol != back) {
                headCol -= dir;
                byte head = MainCanvas.map.tileMap.tiles[headCell];
                byte body = MainCanvas.map.tileMap.tiles[bodyCell];
                // Tile 11 in the head row with a solid neighbour toward dir is a ledge to climb.
                // The back column is excluded.
                if ((head & 0x3f) == 11 && (MainCanvas.map.tileMap.tiles[headCell + dir] & 0x3f) >= 10 && headCol != back) {
                    ledgeFound = true;
                    ledgeY = (outTop << 4) - 1 << 8;
                    ledgeX = (headCol << 4) + (dir > 0 ? -1 : 16) << 8;
                }
                // A ladder tile in the top row anchors at its centre, one pixel above the row
                // below the box.
                if ((body & 0x3f) == 2) {
                    ladderAbove = true;
                    ledgeX = (headCol << 4) + 8 << 8;
                    ledgeY = (scanRow + 1 << 4) - 1 << 8;
                }
                // Head tiles with id 10 or above, except 17, block upward motion.
                if ((head & 0x7f) >= 10 && (head & 0x7f) != 17) {
                    blockedAbove = true;
                }
                headCell -= dir;
                bodyCell -= dir;
            }
            // A ledge is cancelled when the head is blocked and the cell after the back column is
            // also solid.
            if (blockedAbove && ledgeFound && (MainCanvas.map.tileMap.tiles[headCell + dir] & 0x7f) >= 10) {
                ledgeFound = false;
            }
            return;
        }
        // Reached only when the box is out of vertical range.
        inHazard = true;
    }

    private static boolean isSlopeTile(int tile) {
        if ((tile & 0x3f) >= 4 && (tile & 0x3f) <= 9) {
            return true;
        }
        return false;
    }

    /**
     * 将卡进墙内的碰撞框水平推出
     *
     * @return true 表示位置被修正
     */
    protected final boolean pushOutOfWall(short[] area, short[] box) {
        // Finds out which top corner is inside a wall (wallMask). The scan then runs from the
        // probe column toward the blocked side, and the first wall row in each column moves that
        // side's edge to the wall's outer edge. The last column that hits decides. The pixel shift
        // is applied to posX only.
        short[] original = new short[4];
        System.arraycopy(box, 0, original, 0, 4);
        short[] probe = new short[4];
        int leftBlocked = (1 << MainCanvas.map.tileMap.tileAt(box[0] / 16, box[1] / 16) & wallMask) != 0 ? 1 : 0;
        int rightBlocked = (1 << MainCanvas.map.tileMap.tileAt(box[2] / 16, box[1] / 16) & wallMask) != 0 ? 1 : 0;
        // When both corners or neither are blocked, the probe starts at the box centre; otherwise
        // it starts at the free corner's x and the top row.
        if (leftBlocked == rightBlocked) {
            probe[0] = probe[2] = (short) ((box[0] + box[2]) / 2);
            probe[1] = probe[3] = (short) ((box[1] + box[3]) / 2);
        } else if (leftBlocked != 0) {
            probe[0] = probe[2] = box[2];
            probe[1] = probe[3] = box[1];
        } else {
            probe[0] = probe[2] = box[0];
            probe[1] = probe[3] = box[1];
        }
        int side = 0;
        int startCol = probe[0] / 16;
        // The scan ends at the blocked side's column: the left one when only the left corner is in
        // a wall.
        int endCol = (leftBlocked > rightBlocked ? box[0] : box[2]) / 16;
        int startRow = probe[1] / 16;
        int endRow = box[3] / 16;
        int step = 1;
        // With both corners blocked, the right side wins, because the second test overrides the
        // first.
        if (leftBlocked != 0) {
            step = -1;
            side = 0;
        }
        if (rightBlocked != 0) {
            step = 1;
            side = 2;
        }
        for (int col = startCol; col != endCol + step; col += step) {
            for (int row = startRow; row != endRow + 1; row++) {
                if ((tileCollisionFlags(col, row) & 4) != 0) {
                    // Uses the same snap table as updateMovement. Example: a wall in column 3 on
                    // side 0 puts the left edge at 64.
                    box[side] = (short) ((col + bounceX[side] << 4) + bounceY[side]);
                    break;
                }
            }
        }
        int shift;
        // Returns true only if the edge moved. The box argument is left holding the corrected
        // edge.
        if ((shift = box[side] - original[side]) != 0) {
            posX += shift << 8;
            return true;
        }
        return false;
    }

    /** 4 = 墙，8 = 地面，0x200 = 单向平台 */
    private static int tileCollisionFlags(int col, int row) {
        // Builds bit flags from tile-id masks: wall ids give 4, floor ids give 8 (so walls give
        // 12), and id 17 gives 0x200.
        int bit = 1 << MainCanvas.map.tileMap.tileAt(col, row);
        int flags = 0;
        if ((bit & wallMask) != 0) {
            flags = 4;
        }
        if ((bit & floorMask) != 0) {
            flags |= 8;
        }
        if ((bit & platformMask) != 0) {
            flags |= 0x200;
        }
        return flags;
    }

    /**
     * Tests this actor's attack box against the other's body box. Null gives false.
     */
    public final boolean attackHits(Actor other) {
        if (other != null) {
            fillBounds(2, boxA);
            other.fillBounds(1, boxB);
            return GameMath.overlaps(boxA, boxB);
        }
        return false;
    }

    /**
     * The same body-to-body test as collidesWith, except that it returns false for null.
     */
    public final boolean touches(Actor other) {
        if (other != null) {
            fillBounds(1, boxA);
            other.fillBounds(1, boxB);
            return GameMath.overlaps(boxA, boxB);
        }
        return false;
    }

    /** 记录攻击者当前的动作参数，供下次逻辑更新时结算受击 */
    void recordHit(Actor attacker) {
        // Snapshots the attacker's current pose so the target can apply it later, even after the
        // attacker has changed animation.
        for (int i = 0; i < this.aiCache.length; i++) {
            this.aiCache[i] = 255;
        }
        // The animation the target will play, taken from the attacker's pose table.
        aiCache[0] = attacker.animation.getPoseValue(attacker.animId, attacker.animation.subIndex);
        this.aiCache[1] = attacker.getAnimSpanX();
        // The push in pixels, positive in the attacker's facing direction; updateLogic adds it to
        // the target's x.
        this.aiCache[2] = attacker.getStatHeight() * attacker.facingDirection();
        // The damage: the flag value of the attacker's current pose plus the attacker's stats[5].
        // takeDamage subtracts it from health.
        this.aiCache[3] = attacker.getAnimFrameValue() + attacker.stats[5];
        this.aiCache[4] = attacker.facingDirection();
    }

    /**
     * The frame index that the attacker's current pose assigns; recordHit copies it as the
     * target's start frame.
     */
    private int getAnimSpanX() {
        return animation.frameOf(animId, animation.subIndex);
    }

    /**
     * A per-pose distance in pixels, used for hit pushes and end-of-animation moves.
     */
    private int getStatHeight() {
        return animation.getSpan(animId, animation.subIndex);
    }

    /**
     * A per-pose flag value: 11 reverses the end-of-animation move; attack damage and hit effects
     * use it as well.
     */
    public final int getAnimFrameValue() {
        return animation.flagOf(animId, animation.subIndex);
    }

    /**
     * Jumps the sprite to the frame the current pose assigns. Attacks call it when they land.
     */
    private void syncAnimX() {
        animation.frame = getAnimSpanX();
    }

    /**
     * 检查是否播放完当前动画
     */
    public final boolean isAnimFinished() {
        // True only when the pose is done and the sprite has no wait ticks left; a null sprite
        // gives false.
        if (this.animation == null) {
            return false;
        }

        if (animation.isDone(animId, animation.subIndex) && animation.waitTicks == 0) {
            return true;
        }
        return false;
    }

    /**
     * Always false here.
     */
    public boolean smash(Actor other) {
        return false;
    }

    /**
     * 角色活动（子类扩展）
     */
    public void activity() {}

    /**
     * Compares with equals against the linked actor; false when nothing is linked.
     */
    public final boolean isLinkedTo(Actor other) {
        if (linkedActor == null) {
            return false;
        }
        if (linkedActor.equals(other)) {
            return true;
        }
        return false;
    }

    /**
     * Compares the other's body with this actor's stored record box (words 10–13), not its
     * animated body.
     */
    public final boolean canSee(Actor other) {
        other.fillBounds(1, boxA);
        copyBoxOf(actorId, boxB);
        return GameMath.overlaps(boxA, boxB);
    }

    /**
     * 按方向掩码检测与另一实体的碰撞（1 上，2 下，4 前，8 后，16 不考虑速度方向）
     */
    public final int probeCollision(Actor other, int mask) {
        // Tests the other's body against this body, each edge pushed by its own velocity, one side
        // per mask bit: 4 front, 8 back, 1 above, 2 below. The result holds the bits that overlap.
        int result = 0;
        // A mask with none of the direction bits 1, 2, 4 and 8 returns 0.
        if ((mask & 15) == 0) {
            return 0;
        }
        other.fillBounds(1, boxA);
        fillBounds(1, boxB);

        // Without bit 16, a side is tested only when the two actors are closing on that side. With
        // it, a side that is not closing is still tested, with plain overlap and no velocity
        // shift.
        boolean useForce = (mask & 0x10) != 0;

        // Front is the right side for a right-facing actor. It is closing unless the other is
        // behind this actor, or the two are not converging (other.velX >= 0 and velX <= 0).
        if ((mask & 4) == 4) {
            boolean allow;
            int xA;
            int xB;
            if (!hasFlags(-2147483647)) {
                allow = !(other.velX >= 0 && velX <= 0 || other.posX < posX);
                xA = 0;
                xB = 2;
            } else {
                allow = !(other.velX <= 0 && velX >= 0 || other.posX > posX);
                xA = 2;
                xB = 0;
            }

            // The boxes are grown by one frame of motion on the facing edges, tested, and shrunk
            // back. boxA and boxB are shared, so they must end unchanged.
            if (useForce || allow) {
                if (allow) {
                    boxA[xA] += other.velX >> 8;
                    boxB[xB] += velX >> 8;
                }
                if (GameMath.overlaps(boxA, boxB)) {
                    result = 4;
                }
                if (allow) {
                    boxA[xA] -= other.velX >> 8;
                    boxB[xB] -= velX >> 8;
                }
            }
        }

        // Back mirrors the front test, using the opposite edges and the other direction of travel.
        if ((mask & 8) == 8) {
            boolean allow;
            int xA;
            int xB;
            if (!hasFlags(-2147483647)) {
                allow = !(other.velX <= 0 && velX >= 0 || other.posX > posX);
                xA = 2;
                xB = 0;
            } else {
                allow = !(other.velX >= 0 && velX <= 0 || other.posX < posX);
                xA = 0;
                xB = 2;
            }
            if (useForce || allow) {
                if (allow) {
                    boxA[xA] += other.velX >> 8;
                    boxB[xB] += velX >> 8;
                }
                if (GameMath.overlaps(boxA, boxB)) {
                    result |= 8;
                }
                if (allow) {
                    boxA[xA] -= other.velX >> 8;
                    boxB[xB] -= velX >> 8;
                }
            }
        }

        // Above: tested unless the two are moving apart, or this body's middle is above the
        // other's bottom.
        if ((mask & 1) == 1) {
            boolean allow = !(other.velY <= 0 && velY >= 0
                    || (posY >> 8) + (animation.box[1] + animation.box[3]) / 2 < (other.posY >> 8) + other.animation.box[3]);
            if (useForce || allow) {
                if (allow) {
                    boxA[3] += other.velY >> 8;
                    boxB[1] += velY >> 8;
                }
                if (GameMath.overlaps(boxA, boxB)) {
                    result |= 1;
                }
                if (allow) {
                    boxA[3] -= other.velY >> 8;
                    boxB[1] -= velY >> 8;
                }
            }
        }

        // Below: tested unless they are moving apart, or this body's middle is below the other's
        // top; the other's top and this bottom grow by one frame of motion.
        if ((mask & 2) == 2) {
            boolean allow = !(other.velY >= 0 && velY <= 0
                    || (posY >> 8) + (animation.box[3] + animation.box[1]) / 2 > (other.posY >> 8) + other.animation.box[1]);
            if (useForce || allow) {
                if (allow) {
                    boxA[1] += other.velY >> 8;
                    boxB[3] += velY >> 8;
                }
                if (GameMath.overlaps(boxA, boxB)) {
                    result |= 2;
                }
                if (allow) {
                    boxA[1] -= other.velY >> 8;
                    boxB[3] -= velY >> 8;
                }
            }
        }
        return result;
    }

    /**
     * 处理与关联实体（如站立的平台）之间的碰撞
     */
    public final void resolveLinkedCollision() {
        if (this.linkedActor != null) {
            Actor other = this.linkedActor;
            int resolved;
            if (other == null) {
                resolved = 0;
            } else {
                // Clears all four contact marks; each is set to 10 only for the contact found.
                hitLeft = -1;
                hitRight = -1;
                hitUp = -1;
                hitDown = -1;
                // The vertical offset between the origins in pixels, used to spot exact resting
                // contact.
                int dy = posY - other.posY >> 8;
                // Compares against the other's local body box, so the snaps below set this origin
                // to the other's position plus a box edge.
                other.copyBodyBox(1, boxA);
                short[] box = boxA;
                contact: {
                    // Falling onto a link that was made from below (blockFlags 2) lands the origin
                    // on its top and stops all motion.
                    if (velY > 0) {
                        if ((blockFlags & 2) != 0) {
                            posY = other.posY + (box[1] << 8);
                            hitDown = 10;
                            stepX = 0;
                            velX = 0;
                            stepY = 0;
                            velY = 0;
                            accelY = 0;
                            break contact;
                        }
                    } else if (velY < 0) {
                        // Rising into a link that was made from above (blockFlags 1) puts the
                        // origin at its bottom and reverses vertical speed.
                        if ((blockFlags & 1) != 0) {
                            posY = other.posY + (box[3] << 8);
                            // stepY takes the reversed speed too, so a later updateMovement that
                            // skips the sweep carries on moving the same way.
                            velY = stepY = -velY;
                            hitUp = 10;
                            break contact;
                        }
                    } else {
                        // With no vertical speed, an exact edge match counts as resting on, or
                        // hanging under, the other.
                        if (dy + animation.box[3] == box[1]) {
                            hitDown = 10;
                            break contact;
                        }
                        if (dy + animation.box[1] == box[3]) {
                            hitUp = 10;
                            break contact;
                        }
                    }
                    // A front contact is on the left side for a left-facing actor; the actor is
                    // placed one pixel outside the other's body.
                    if ((blockFlags & 4) != 0) {
                        if (hasFlags(-2147483647)) {
                            hitLeft = 10;
                        } else {
                            hitRight = 10;
                        }
                        if (hitLeft == 10) {
                            // One pixel (256) of clearance, so the two bodies no longer overlap.
                            posX = other.posX + (other.animation.box[2] - animation.box[0] << 8);
                            posX += 256;
                            // Horizontal motion stops, except against linked types with type flag
                            // 16.
                            if (linkedActor != null && !linkedActor.hasTypeFlag(16)) {
                                stepX = 0;
                                velX = 0;
                            }
                        } else if (hitRight == 10) {
                            posX = other.posX + (other.animation.box[0] - animation.box[2] << 8);
                            posX -= 256;
                            if (linkedActor != null && !linkedActor.hasTypeFlag(16)) {
                                stepX = 0;
                                velX = 0;
                            }
                        }
                    } else if ((blockFlags & 8) != 0) {
                        // A back contact uses the opposite side to a front contact.
                        if (!hasFlags(-2147483647)) {
                            hitLeft = 10;
                        } else {
                            hitRight = 10;
                        }
                        if (hitLeft == 10) {
                            posX = other.posX + (other.animation.box[2] - animation.box[0] << 8);
                            posX += 256;
                            if (linkedActor != null && !linkedActor.hasTypeFlag(16)) {
                                stepX = 0;
                                velX = 0;
                            }
                        } else if (hitRight == 10) {
                            posX = other.posX + (other.animation.box[0] - animation.box[2] << 8);
                            posX -= 256;
                            if (linkedActor != null && !linkedActor.hasTypeFlag(16)) {
                                stepX = 0;
                                velX = 0;
                            }
                        }
                    }
                }
                resolved = 1;
            }
            // Vertical contact with the linked actor is merged into the terrain flags from
            // scanTiles.
            if (resolved != 0) {
                if (hitUp == 10) {
                    blockedAbove = true;
                }
                if (hitDown == 10) {
                    blockedBelow = true;
                }
            }
        }
    }

    /**
     * 若指定实体未激活，则按其相对当前实体的碰撞框生成它
     */
    public final Actor spawnRelative(int id) {
        // Activates record id when it is not active. Its stored box is rewritten relative to this
        // actor's stored box, and its visibility mask is recomputed from the new box. An active id
        // is returned unchanged.
        if (MainCanvas.m_actor[id] < 0) {
            Actor spawned = MainCanvas.getOrActivateActor(id);
            copyBoxOf(id, boxA);
            copyBoxOf(actorId, boxB);
            // Relies on GameMath.relativeBox to rewrite boxA relative to boxB.
            GameMath.relativeBox(boxA, boxB);
            short[] box = boxA;
            spawned.setStateWord((short) 10, box[0]);
            spawned.setStateWord((short) 11, box[1]);
            spawned.setStateWord((short) 12, box[2]);
            spawned.setStateWord((short) 13, box[3]);
            // The visibility entry is recomputed from the same box that was just stored.
            MainCanvas.m_visibleMask[spawned.actorId] = MainCanvas.computeVisibilityMask(boxA);
        }
        // Assumes activation succeeded; otherwise m_actor[id] stays negative here.
        return MainCanvas.actors[MainCanvas.m_actor[id]];
    }

    public static Actor ensureActive(int id, boolean force) {
        // Activates and resets only ids without a slot. It returns null when activation fails;
        // force is not used.
        if (MainCanvas.m_actor[id] < 0) {
            Actor actor;
            if ((actor = MainCanvas.activateActor(id, false)) == null) {
                return null;
            }
            // Fresh activations need reset to create the sprite and register with World.
            actor.reset();
        }
        return MainCanvas.actors[MainCanvas.m_actor[id]];
    }

    /**
     * 角色系统更新逻辑（每一帧）
     *
     * @return false 表示本帧跳过后续逻辑
     */
    public boolean updateLogic() {
        // Returns false to tell a subclass to skip its own logic this frame: in state 2, when a
        // grab succeeds, or while state bit 0x20 is set.
        if (MainCanvas.curState == 2) {
            return false;
        }

        // tryGrab runs only outside states 15 to 19 and while World is neither paused nor locked.
        if (MainCanvas.curState != 16 && MainCanvas.curState != 19 && MainCanvas.curState != 15
                && MainCanvas.curState != 17 && MainCanvas.curState != 18 && World.pauseCount == 0
                && World.lockCount == 0 && tryGrab()) {
            return false;
        }
        if (hasFlags(-2147483616)) {
            return false;
        }

        // 结算上一次记录的受击
        if (hasFlags(1082130432)) {
            // Settles a hit recorded by recordHit. The flag is cleared first, so each hit applies
            // once even if takeDamage refuses it because of cooldown or death.
            clearFlags(1082130432);
            if (takeDamage(aiCache[3])) {
                setAnimation(aiCache[0]);
                hitDirection = aiCache[4];
                // The hit animation starts at the frame the attacker's pose named.
                animation.frame = aiCache[1];
                // Types with type flag 8 are pushed through forceX, so updateMovement
                // collision-checks the push; others are moved directly.
                if (hasTypeFlag(8)) {
                    forceX = aiCache[2] << 8;
                } else {
                    posX += aiCache[2] << 8;
                }
                landed = true;
            }
        }

        if (aiEnabled) {
            boolean needWaitInit;
            // 沿路径移动
            if (stats[27] != -1 && FxTable.pathTable != null && path != null) {
                // stats[31] equal to 1 means the path has stopped.
                if (stats[31] == 1) {
                    needWaitInit = false;
                } else {
                    // Each segment moves the actor by the (x, y) pair at index step in its shape's
                    // offset list, one pair per call.
                    short[][] offsetTable = FxTable.offsetTable;
                    short shape = path[stats[29]][0];
                    short step = path[stats[29]][3];
                    int nextX = (posX >> 8) + offsetTable[shape][step << 1];
                    int nextY = (posY >> 8) + offsetTable[shape][(step << 1) + 1];

                    // 防止移动到地图外
                    if (nextX <= 0) {
                        // The next position is clamped to 8 px inside the map's pixel size on each
                        // axis.
                        nextX = 8;
                    } else if (nextX >= MainCanvas.map.tileMap.width) {
                        nextX = MainCanvas.map.tileMap.width - 8;
                    }
                    if (nextY <= 0) {
                        nextY = 8;
                    } else if (nextY >= MainCanvas.map.tileMap.height) {
                        nextY = MainCanvas.map.tileMap.height - 8;
                    }

                    setPosition((short) nextX, (short) nextY);
                    // The step advances after each move; a shape with n pairs takes n - 1 calls
                    // per repeat, because steps restart at 1.
                    path[stats[29]][3]++;

                    // Once the shape's steps are used up, a repeat is counted; the segment
                    // restarts until its repeat count (row entry 1) is reached.
                    if (path[stats[29]][3] >= offsetTable[path[stats[29]][0]].length / 2) {
                        path[stats[29]][2]++;
                        if (path[stats[29]][2] < path[stats[29]][1]) {
                            path[stats[29]][3] = 1;
                            needWaitInit = true;
                        } else {
                            // 路径段完成，切换到下一段
                            stats[29]++;
                            // The next segment starts with its own animation.
                            if (stats[29] < path.length) {
                                path[stats[29]][2] = 0;
                                setAnimation(path[stats[29]][4]);
                                needWaitInit = true;
                            } else if (stats[30] == -1) {
                                // 无限循环路径，重置
                                stats[29] = 0;
                                for (int m = 0; m < path.length; m++) {
                                    for (int y = 0; y < path[0].length; y++) {
                                        path[m][2] = 0;
                                        path[m][3] = 1;
                                    }
                                }
                                needWaitInit = true;
                            } else if (stats[30] <= pathRepeats + 1) {
                                // 循环次数用完
                                stats[31] = 1;
                                // Runs when the last segment ends and stats[30] is neither -1 nor
                                // larger than pathRepeats + 1. Example: stats[30] = 3 plays the
                                // whole path three times (pathRepeats 0, 1, then 3 <= 3 stops it),
                                // and then the action in stats[28] starts.
                                setAction(stats[28]);
                                needWaitInit = false;
                            } else {
                                stats[29] = 0;
                                for (int m = 0; m < path.length; m++) {
                                    for (int y = 0; y < path[0].length; y++) {
                                        path[m][2] = 0;
                                        path[m][3] = 1;
                                    }
                                }
                                // Another full loop remains: the segments are rewound and the loop
                                // is counted.
                                pathRepeats++;
                                needWaitInit = true;
                            }
                        }
                    } else {
                        needWaitInit = true;
                    }
                }
            } else {
                needWaitInit = false;
            }

            // While stepping a path, logic stops here until reset has finished once.
            if (needWaitInit && !initialized) {
                return false;
            }
        }

        // 动画结束时的位移
        if (isAnimFinished()) {
            // When the animation ends and its pose has a nonzero distance, the actor is moved by
            // that distance.
            if (getStatHeight() != 0) {
                // Pose flag value 11 moves backward against the facing; other poses move along
                // hitDirection, or along the facing when hitDirection is 0.
                if (getAnimFrameValue() == 11) {
                    if (hasTypeFlag(8)) {
                        forceX = (getStatHeight() << 8) * -facingDirection();
                    } else {
                        posX += (getStatHeight() << 8) * -facingDirection();
                    }
                } else {
                    int multi = hitDirection == 0 ? facingDirection() : hitDirection;
                    if (hasTypeFlag(8)) {
                        forceX = (getStatHeight() << 8) * multi;
                    } else {
                        posX += (getStatHeight() << 8) * multi;
                    }
                }
            }
        }
        return true;
    }

    public final void initPath() {
        // 有路径配置则初始化路径
        if (stats[27] != -1 && FxTable.pathTable != null) {
            // The path is copied into a private table, so updateLogic can count repeats and steps
            // without changing the shared FxTable.pathTable.
            short[][][] pathTable = FxTable.pathTable;
            // One row of 5 entries per segment. Table rows give shape, repeat count and animation;
            // counters start at 0 repeats and step 1.
            path = new short[pathTable[stats[27]].length][5];

            for (int s = 0; s < path.length; s++) {
                for (int s1 = 0; s1 < path[0].length; s1++) {
                    path[s][0] = pathTable[stats[27]][s][0];
                    path[s][1] = pathTable[stats[27]][s][1];
                    path[s][2] = 0;
                    path[s][3] = 1;
                    path[s][4] = pathTable[stats[27]][s][2];
                }
            }
            // With a path: action 8, the first segment's animation, and stats[31] = 0 (path
            // running).
            setAction(8);
            setAnimation(path[0][4]);
            stats[31] = 0;
            return;
        }
        // Without a path: marked as stopped, and the action in stats[32] starts.
        stats[31] = 1;
        setAction(stats[32]);
    }

    /**
     * 检查攻击框是否命中主角，命中则记录受击
     */
    public final void attackPlayer() {
        fillBounds(2, boxA);
        // An empty attack box means no attack this frame.
        if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
            // The hit is tested only once the animation reports finished.
            if (!isAnimFinished()) {
                return;
            }

            if (attackHits(MainCanvas.player)) {
                // Jumps to the pose's frame before the hit is recorded.
                syncAnimX();

                // Marks the player for hit settlement in its next updateLogic.
                MainCanvas.player.addFlags(1082130432);

                MainCanvas.player.recordHit(this);

                // 让主角面向攻击者
                if (!MainCanvas.player.isFacing(this)) {
                    // turnAround flips the player's facing and box so it faces its attacker.
                    MainCanvas.player.turnAround();
                }
            }
            return;
        }
    }

    public void draw(Graphics g) {
        if (animation == null) {
            return;
        }
        // The sprite is placed at the pixel position first. Popups are drawn at screen
        // coordinates, so the viewport origin is subtracted.
        animation.setPosition(posX >> 8, posY >> 8);
        animation.paint(g, null);
        // Popups and the bubble are drawn after the body, so they appear on top of it.
        drawPopups(g, (posX >> 8) - Viewport.x, (posY >> 8) - Viewport.y);
        drawBubble(g);
    }

    /** 判断给定位置的框是否在身体框附近 10 像素内 */
    public final boolean boxNear(int x, int y, short[] box, int reserved) {
        // Takes a box placed at fixed-point x and y and tests whether it lies within 10 px of this
        // body, in this actor's local coordinates. A zero-width box gives false.
        if (box[0] == box[2]) {
            return false;
        }
        copyBodyBox(1, boxA);
        short[] body = boxA;
        // The box position is converted to pixel offsets from this origin, so both boxes are
        // compared in local coordinates.
        int dx = x - posX >> 8;
        int dy = y - posY >> 8;
        if (dx + box[0] <= body[2] + 10 && dy + box[1] <= body[3] + 10) {
            if (dx + box[2] >= body[0] - 10 && dy + box[3] >= body[1] - 10) {
                return true;
            }
            return false;
        }
        return false;
    }

    public byte[][] getSavedFields() {
        // A new outer array is built on each call; the savedWords array is the shared static one.
        return new byte[][]{savedWords, new byte[0]};
    }

    public final void addPopup(int value, String text, byte style) {
        if (text == null) {
            text = String.valueOf(value);
        }
        // Stored as strings: the text, an age of "0", and the style. drawPopups parses and
        // rewrites them each frame.
        textPopups.addElement(new String[]{text, String.valueOf(0), String.valueOf(style)});
    }

    /** 绘制头顶飘字（每项为 文本、已显示帧数、样式） */
    public final void drawPopups(Graphics g, int x, int y) {
        if (textPopups.size() == 0) {
            return;
        }
        int smallW = 0;
        int smallH = 0;
        int bigH = 0;
        int bigW = 0;
        // Digit strip images: each glyph is one tenth of the image's width, and the drawn height
        // is one tenth of its height. A missing image leaves the size at 0.
        if (MainCanvas.numberImages[0] != null) {
            smallW = MainCanvas.numberImages[0].getWidth() / 10;
            smallH = MainCanvas.numberImages[0].getHeight() / 10;
        }
        if (MainCanvas.numberImages[1] != null) {
            bigW = MainCanvas.numberImages[1].getWidth() / 10;
            bigH = MainCanvas.numberImages[1].getHeight() / 10;
        }
        // Each popup ages one frame per draw and rises 2 px per frame, starting 55 px above the
        // given y.
        for (int i = 0; i < textPopups.size(); i++) {
            String[] entry;
            // The age is parsed back from its stored string each frame.
            int age = Integer.parseInt((entry = (String[]) textPopups.elementAt(i))[1]);
            int style = Integer.parseInt(entry[2]);
            // Text starting with "-" is drawn with the digit images, centred on x: the small strip
            // for style 0, the large one otherwise.
            if (entry[0].startsWith("-")) {
                age++;
                if (style == 0) {
                    // The half-width is the glyph count times the glyph width, halved, so a
                    // three-character "-15" with 8 px glyphs is offset 12 px.
                    int half = entry[0].length() * smallW >> 1;
                    GameMath.drawNumber(g, MainCanvas.numberImages[0], entry[0],
                            new int[]{0, x - half, y - 55 - age * 2 - smallH, half << 1, smallH});
                } else {
                    int half = entry[0].length() * bigW >> 1;
                    GameMath.drawNumber(g, MainCanvas.numberImages[1], entry[0],
                            new int[]{0, x - half, y - 55 - age * 2 - bigH, half << 1, 10});
                }
            } else if (++age > 0) {
                // Other text is drawn as outlined font text, and x is clamped so the whole line
                // stays on the screen.
                if (x - Fonts.charWidth * entry[0].length() / 2 < 0) {
                    x = Fonts.charWidth * entry[0].length() / 2;
                }
                if (x + Fonts.charWidth * entry[0].length() / 2 > Fonts.screenWidth) {
                    x = Fonts.screenWidth - Fonts.charWidth * entry[0].length() / 2;
                }
                GameMath.drawOutlinedText(g, entry[0], x, y - 55 - (age << 1), Graphics.BOTTOM | Graphics.HCENTER, 15979870, 0);
            }
            // The entry is removed and put back at the same index while its age is below 20, so it
            // lasts 20 draws.
            textPopups.removeElementAt(i);
            if (age < 20) {
                entry[1] = String.valueOf(age);
                entry[2] = String.valueOf(style);
                textPopups.insertElementAt(entry, i);
            }
        }
    }

    public final void clampStats() {
        // Keeps stats[3] in 0..stats[4] and health in 0..stats[2].
        if (stats[3] < 0) {
            stats[3] = 0;
        } else if (stats[3] > stats[4]) {
            stats[3] = stats[4];
        }
        if (stats[1] < 0) {
            stats[1] = 0;
            return;
        }
        if (stats[1] > stats[2]) {
            stats[1] = stats[2];
        }
    }

    public final void setBubble(int state) {
        // Nothing happens when the id is unchanged. A new id does not replace a bubble that is
        // still showing; only the stored id changes.
        if (this.bubbleId != state) {
            this.bubbleId = state;

            if (this.bubbleId != -1) {
                short animIndex;
                // Only prints a diagnostic for an out-of-range GameData.portraitAnimId; the index
                // is used regardless.
                if ((animIndex = GameData.portraitAnimId) < 0 || animIndex > GameData.animations.length) {
                    System.out.println(new StringBuffer()
                            .append(">>\u516c\u5171\u52a8\u753b\u7ed8\u5236(): Public AnimationID=").append(animIndex)
                            .append(", \u8bf7\u68c0\u6d4b\u516c\u5171\u52a8\u753b\u7684\u8bbe\u7f6e\u662f\u5426\u6b63\u786e\uff01\uff01\uff01\uff01\uff01")
                            .toString());
                }
                if (bubble == null) {
                    // The bubble is centred on the body box, 20 px above its top.
                    int btx = (posX >> 8) + (animation.box[0] + animation.box[2]) / 2;
                    int bty = (posY >> 8) + animation.box[1] - 20;
                    bubble = new AnimatedSprite(GameData.animations[animIndex], btx, bty, bubbleId);
                }
            }
        }
    }

    /**
     * 绘制气泡动画，播放完毕后清除
     * @param g 图形上下文
     */
    public final void drawBubble(Graphics g) {
        // Clears the bubble once MainCanvas.drawSprite returns true, so a later setBubble can
        // create a new one.
        if (bubble == null) {
            return;
        }
        if (MainCanvas.drawSprite(g, bubble)) {
            bubble = null;
            bubbleId = -1;
        }
    }

    public final void updateRecoilDamping() {
        // Each recoil counter loses the absolute speed on its axis per call and is forced to 0
        // when that speed is 0 or the counter goes negative.
        if (velX == 0) {
            recoilX = 0;
        } else {
            recoilX -= Math.abs(velX);
        }
        if (recoilX <= 0) {
            recoilX = 0;
        }
        if (velY == 0) {
            recoilY = 0;
        } else {
            recoilY -= Math.abs(velY);
        }
        if (recoilY <= 0) {
            recoilY = 0;
        }

        // When both counters are used up, the recoil ends and releases one World lock.
        if (recoilX <= 0 && recoilY <= 0) {
            moving = false;
            World.lockCount--;
        }
        // While the recoil lasts, the camera follows Viewport.focus (or the player) and the actor
        // moves with collision.
        if (!moving) {
            return;
        }

        if (Viewport.focus != null) {
            Viewport.focus.updateCamera();
        } else {
            MainCanvas.player.updateCamera();
        }
        updateMovement();
    }

    public final void updateFlash() {
        if (!flashing) {
            return;
        }
        // Waits delayCounter frames before anything else happens.
        if (delayCounter > 0) {
            delayCounter--;
            return;
        }
        // The delayed animation starts once; delayCounter = -1 keeps it from starting again.
        if (delayAnim > 0 && delayCounter == 0) {
            delayCounter = -1;
            animation.setTimer(15);
            setAnimation(delayAnim);
        }
        tickAnimation();
        // Each time the sprite's 4-tick timer runs out, one flash period ends; the timer is
        // restarted only while periods remain.
        if (flashTimer > 0 && animation.tickTimer(4)) {
            flashTimer--;
            if (flashTimer > 0) {
                animation.setTimer(4);
            }
        }
        // When the last period ends, the flash stops and releases one World pause. The actor then
        // takes pendingAnim when loopAnim is set, or plays animId once more otherwise.
        if (flashTimer == 0) {
            flashing = false;
            World.pauseCount--;
            if (loopAnim) {
                setAnimation(pendingAnim);
            } else {
                animation.playAnim(animId, 1);
            }
        }
        // The camera is updated every flashing frame, since normal logic may be paused.
        if (Viewport.focus != null) {
            Viewport.focus.updateCamera();
            return;
        }
        MainCanvas.player.updateCamera();
    }

    public final int getStepCount() {
        // Type 0 and slow motion use one step per frame; all other cases use 3.
        if (typeId == 0) {
            return 1;
        }
        if (Hud.slowMotion) {
            return 1;
        }
        return 3;
    }

    /**
     * 以指定实体为模板在给定位置生成一个动态实例
     */
    public static Actor spawnCopy(int sourceId, int x, int y, boolean unused) {
        // Creates a dynamic copy of record sourceId at fixed-point x and y. The template must be
        // active: its type, animation and sprite are copied, and the copy reads its record words
        // through parentId.
        MainCanvas.selectClassForActor(sourceId);
        Actor actor;
        // Returns null when no pool slot is available.
        if ((actor = MainCanvas.activateActor(-1, true)) == null) {
            System.out.println("****\u521b\u5efa\u5bf9\u8c61\u4e3anull******");
            return null;
        }
        if (MainCanvas.m_actor[sourceId] != -1) {
            Actor source = MainCanvas.actors[MainCanvas.m_actor[sourceId]];
            // Unlike setPosition, these are taken as fixed point.
            actor.posX = x;
            actor.posY = y;
            actor.typeId = source.typeId;
            actor.animId = source.animId;
            actor.variant = -1;
            // A negative type gives no sprite, so reset creates no animation.
            actor.spriteId = actor.typeId < 0 ? -1 : GameData.spriteTable[actor.typeId];
            actor.setFacing(1);
            // reset clears parentId, so the parent must be set after it; getStat on the copy
            // returns 0 until then.
            actor.reset();
            // The template id is needed later by getStat, takeDamage and isRecordTagged.
            actor.parentId = sourceId;
            if (actor.animId != -1) {
                actor.setAnimation(actor.animId);
            }
            // Sets state bits 0x8 and 0x4.
            actor.addFlags(-2147483640);
            actor.addFlags(-2147483644);
            return actor;
        }
        // An inactive template makes the new slot go straight back to the pool.
        actor.release(false);
        System.out.println("******\u5173\u8054\u5bf9\u8c61\u7684LinkID\u4e3anull \u6216\u8005 \u672a\u88ab\u6fc0\u6d3b*******");
        return null;
    }

    /**
     * 结算伤害（负值为治疗）
     *
     * @return true 表示本次结算生效
     */
    public boolean takeDamage(int damage) {
        // Only living actors outside cooldown are affected. Zero damage changes no health but
        // still returns true and may set bit 0x100000.
        if (cooldown <= 0 && stats[1] > 0) {
            // Positive damage becomes a negative delta. Example: damage 15 with health 100 shows a
            // large-style "-15" (style 1, since 15 >= 12) and leaves 85.
            int delta = -damage;
            if (delta < 0) {
                if (stats[1] > 0 && cooldown <= 0) {
                    // A hit of 12 or more shows large digits; smaller nonzero hits show small
                    // ones.
                    if (Math.abs(delta) >= 12) {
                        addPopup(delta, null, (byte) 1);
                    } else if (delta != 0) {
                        addPopup(delta, null, (byte) 0);
                    }
                    // Health may drop below 0 here; clampHp raises it back to 0 afterward.
                    stats[1] += delta;
                    if (stats[1] <= 0) {
                        // A spawned copy (negative id) has no record of its own: it is never
                        // tagged, and its type is its template's (getStat).
                        if (hasTypeFlag(1) && (actorId < 0 || !isRecordTagged(actorId, -2147483520))) {
                            // Rewards apply only for types with type flag 1 whose record is not
                            // tagged by release. getStat reads the template's type for a copy.
                            short type = getStat(0);
                            short kind;
                            if ((kind = GameData.classIds[type]) == 52 || kind == 201) {
                                // Class ids 52 and 201 add ten times stats[5] to the score, one
                                // stage kill, and stats[5] to the player's experience.
                                Player.score += stats[5] * 10;
                                // The kill also counts for the stage and gives the hero
                                // experience of the same stat 5 (Player.updateLogic levels up).
                                MainCanvas.m_nLevelKills++;
                                // Experience is only added here; checkLevelUp turns it into a
                                // level.
                                MainCanvas.player.stats[7] += stats[5];
                            }
                        }
                        // Set on death, before the clamp.
                        addFlags(1074790400);
                    }
                    // Keeps health within 0..stats[2], so overkill does not carry over.
                    clampHp();
                }
            } else if (delta > 0) {
                // Negative damage heals: the popup shows the amount with a text prefix, and health
                // is capped at stats[2].
                addPopup(delta, new StringBuffer().append("\u751f\u547d+").append(delta).toString(), (byte) 1);
                stats[1] += delta;
                clampHp();
            }
            // Hidden actors do not get bit 0x100000 for a hit that leaves them alive; a kill sets
            // it regardless.
            if (!hidden) {
                addFlags(1074790400);
            }
            // Returns true whenever the cooldown and health check passed, even for zero damage.
            return true;
        }
        return false;
    }

    private void clampHp() {
        if (stats[1] < 0) {
            stats[1] = 0;
            return;
        }
        if (stats[1] > stats[2]) {
            stats[1] = stats[2];
        }
    }

    public final void setLevel(int level) {
        // Health and its maximum are refilled on every level change. Example: level 5 gives health
        // 400, stats[3] = stats[4] = 140, stats[5] = 15, stats[6] = 26 and an experience threshold
        // of 160.
        stats[1] = stats[2] = baseStat(0, level);
        stats[3] = stats[4] = baseStat(1, level);
        stats[5] = baseStat(2, level);
        stats[6] = baseStat(3, level);
        // The level is stored before the threshold, which depends on it.
        stats[19] = (short) level;
        stats[15] = baseStat(4, level);
    }

    private static short baseStat(int kind, int level) {
        switch (kind) {
            case 0:
                return 400;
            case 1:
                // Grows by 10 per level above 1.
                return (short) (100 + (level - 1) * 10);
            case 2:
                return 15;
            case 3:
                // Operator precedence makes this (level - 1) * 4 added to 10.
                return (short) (10 + (level - 1 << 2));
            case 4:
                return (short) (10 + level * 30);
            default:
                return -1;
        }
    }

    public final boolean checkLevelUp() {
        // Experience must reach the threshold in stats[15] and be positive. Any excess is
        // discarded: the counter goes to 0, not to the remainder.
        if (stats[7] >= stats[15] && stats[7] > 0) {
            stats[7] = 0;
            stats[19]++;
            // The level is capped at 99.
            if (stats[19] >= 99) {
                stats[19] = 99;
            }
            // Raises the level and refills health through setLevel.
            setLevel(stats[19]);
            return true;
        }
        return false;
    }

    final Actor findNearest(int reserved1, int reserved2, int reserved3, int reserved4, int reserved5) {
        Actor nearest = null;
        // Only actors closer than 240 px are considered; null means none.
        int best = 240;
        // Walks the active list from m_nStackTop through NEXT until a negative index.
        for (int i = MainCanvas.m_nStackTop; i >= 0; i = MainCanvas.NEXT[i]) {
            Actor other;
            // Candidates have type -1 or type flag 1, and this actor's own slot is excluded.
            if (((other = MainCanvas.actors[i]).typeId == -1 || (1 & GameData.typeFlags[other.typeId]) != 0) && other.slot != slot) {
                int dx = other.posX - posX;
                int dy = other.posY - posY;
                int dist;
                if (dx > Integer.MIN_VALUE && dx < Integer.MAX_VALUE && dy > Integer.MIN_VALUE && dy < Integer.MAX_VALUE
                        && (dist = GameMath.distance(dx >> 8, dy >> 8)) < best) {
                    nearest = other;
                    best = dist;
                }
            }
        }
        return nearest;
    }

    protected static Actor findNearestAt(int reserved, int x, int y) {
        Actor nearest = null;
        // The limit is 200 px from pixel point (x, y). Candidates need type flag 1 and health
        // above 0; this actor is not excluded.
        int best = 200;
        for (int i = MainCanvas.m_nStackTop; i >= 0; i = MainCanvas.NEXT[i]) {
            Actor other = MainCanvas.actors[i];
            int dist;
            if ((1 & GameData.typeFlags[other.typeId]) != 0 && other.stats[1] > 0
                    && (dist = GameMath.distance(other.posX - (x << 8) >> 8, other.posY - (y << 8) >> 8)) < best) {
                nearest = other;
                best = dist;
            }
        }
        return nearest;
    }

    /** 生命值低于阈值时生成预设的实体 */
    public final void checkLowHpSpawn(int reserved) {
        if (dropIds[0] < 0) {
            return;
        }
        // Fires once, when health falls to dropHealth or below. The copy appears at this actor's
        // fixed-point position, and dropIds[0] is then cleared.
        if (stats[1] <= dropHealth) {
            // Dropped where this actor stands.
            spawnCopy(dropIds[0], posX, posY, false);
            dropIds[0] = -1;
        }
    }

    /**
     * 平滑地向目标点移动
     *
     * @param targetX     目标点X（定点数）
     * @param targetY2    目标点Y（定点数）
     * @param speedFactor 每步最大移动距离
     * @return 到达目标位置返回true
     */
    public final boolean moveTowards(int targetX, int targetY2, int speedFactor) {
        // The whole approach works in fixed point. The step length is capped at the remaining
        // distance, and the direction comes from whole-pixel offsets. Example: from (0,0) to
        // (25600,0) with speed 1024, if distance gives 25600, moves 1024 along x and snaps y to 0.
        int currentDistance = GameMath.distance(targetX - posX, targetY2 - posY);

        // The sign of the speed is ignored.
        int stepLength = Math.abs(speedFactor);
        if (stepLength > currentDistance) {
            stepLength = currentDistance;
        }

        // A zero step (speed 0) returns true only at the exact target.
        if (stepLength == 0) {
            if (posX == targetX && posY == targetY2) {
                return true;
            }
            return false;
        }

        // Under one pixel of distance counts as arrived and leaves the position unchanged.
        if ((currentDistance >> 8) == 0) {
            return true;
        }

        // Integer division can give 0 for a short axis, and that axis then snaps straight to the
        // target.
        int shiftX = stepLength * (targetX - posX >> 8) / (currentDistance >> 8);
        int shiftY = stepLength * (targetY2 - posY >> 8) / (currentDistance >> 8);

        if (shiftX == 0) {
            posX = targetX;
        }
        if (shiftY == 0) {
            posY = targetY2;
        }
        // Crossing the target on either axis lands exactly on it, so the actor never overshoots.
        int nextX = shiftX + posX;
        int nextY = shiftY + posY;

        // 越过目标时停在目标上
        if (((posX <= targetX) ? 1 : 0) != ((nextX <= targetX) ? 1 : 0)) {
            nextX = targetX;
        }
        if (((posY <= targetY2) ? 1 : 0) != ((nextY <= targetY2) ? 1 : 0)) {
            nextY = targetY2;
        }

        posX = nextX;
        posY = nextY;
        // Arrival is judged by whole pixels, so a fraction may remain.
        if ((nextX >> 8) == (targetX >> 8) && (nextY >> 8) == (targetY2 >> 8)) {
            return true;
        }
        return false;
    }

    public static boolean isBlockingTile(int tile) {
        // Only tile 10 and the slope tiles 4–9, after masking to 6 bits, count as blocking here.
        if ((tile & 0x3f) != 10 && !isSlopeTile(tile)) {
            return false;
        }
        return true;
    }

    /** 每调用 interval 次返回一次 true */
    public boolean everyTicks(int interval) {
        // Example: with an interval of 3 it returns true on the third, sixth and ninth calls. An
        // interval of 1 or less returns true on every call.
        if (tickCount < 0) {
            tickCount = 0;
        }
        if (++tickCount < interval) {
            return false;
        }
        tickCount = 0;
        return true;
    }

    /**
     * 从碰撞框中心沿方向发射射线，返回命中的实体
     */
    public Actor castRay(int dirX, int dirY, boolean ignored, int effectId) {
        if (dirX == 0 && dirY == 0) {
            return null;
        }
        fillBounds(1, boxA);
        // (left + right) << 7 is the box centre in fixed point: half the sum, shifted by 8.
        int startX = boxA[0] + boxA[2] << 7;
        int startY = boxA[1] + boxA[3] << 7;
        // The direction is scaled to a fixed-point end point 512 units of the normalised direction
        // away; a zero direction returns null earlier.
        int length = GameMath.distance(dirX, dirY);
        int hitId;
        // A beam is drawn to the stopping point whenever the ray was blocked or hit an actor (not
        // -2) and effectId is not negative.
        if ((hitId = traceRay(startX, startY, startX + ((dirX << 8) / length << 9), startY + ((dirY << 8) / length << 9), true)) != -2
                && effectId >= 0) {
            Hud.addBeam(effectId, startX >> 8, startY >> 8, rayEndX >> 8, rayEndY >> 8);
        }
        // Only a hit actor id (>= 0) returns an actor; a terrain or screen stop gives null.
        if (hitId >= 0) {
            return MainCanvas.actors[MainCanvas.m_actor[hitId]];
        }
        return null;
    }

    /**
     * 逐步追踪射线
     *
     * @return 命中实体的 actorId；-1 表示被地形或屏幕边缘挡住；-2 表示无命中
     */
    public int traceRay(int x, int y, int endX, int endY, boolean hitActors) {
        int dx = 0;
        int dy = 0;
        int lastCol = -1;
        int lastRow = -1;
        int result = -2;
        // Samples every 2 px along the longer axis. A segment shorter than 2 px takes no steps and
        // returns -2 at its start.
        int steps = Math.max(Math.abs(endX - x), Math.abs(endY - y)) / 2 >> 8;
        if (steps > 0) {
            dx = (endX - x) / steps;
            dy = (endY - y) / steps;
        }
        for (int i = 0; i < steps; i++) {
            int col = (x >> 8) / 16;
            int row = (y >> 8) / 16;
            // The terrain and screen test runs only when the sample enters a new cell. Tile ids 10
            // and above, or a point on or past the screen edge, stop the ray with -1.
            if (col != lastCol || row != lastRow) {
                if (MainCanvas.map.tileMap.tileAt(col, row) >= 10 || x >> 8 <= Viewport.x
                        || x >> 8 >= Viewport.x + Fonts.screenWidth || y >> 8 <= Viewport.y
                        || y >> 8 >= Viewport.y + Fonts.screenHeight) {
                    result = -1;
                    break;
                }
                lastCol = col;
                lastRow = row;
            }
            // Every active actor except this one is tested at every sample. The player is never
            // reported, so a ray passes through it.
            if (hitActors) {
                int index = MainCanvas.m_nStackTop;
                while (index >= 0) {
                    Actor other;
                    if ((other = MainCanvas.actors[index]) != this && x >= other.posX + (animation.box[0] << 8)
                            && x <= other.posX + (animation.box[2] << 8)
                            && y >= other.posY + (animation.box[1] << 8) && y <= other.posY + (animation.box[3] + 1 << 8)) {
                        if (other != MainCanvas.player) {
                            result = other.actorId;
                            this.rayEndX = x;
                            this.rayEndY = y;
                            return result;
                        }
                    }
                    index = MainCanvas.NEXT[index];
                }
            }
            x += dx;
            y += dy;
        }
        // The end point is stored on every exit path, so castRay can draw the beam.
        this.rayEndX = x;
        this.rayEndY = y;
        return result;
    }

    /**
     * 用攻击框检测并命中附近的可受击实体
     */
    public void attackNearby() {
        // Hits every living, attackable actor with type flag 1 and no cooldown that the attack box
        // touches. A zero-size box does nothing, and hits are tested only once the animation is
        // finished.
        fillBounds(2, boxA);
        if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
            if (!isAnimFinished()) {
                return;
            }
            for (int i = MainCanvas.m_nStackTop; i != -1; i = MainCanvas.NEXT[i]) {
                Actor other = MainCanvas.actors[i];
                if ((GameData.typeFlags[other.typeId] & 1) != 0 && other.stats[1] > 0 && other.cooldown <= 0 && other.attackable
                        && attackHits(other)) {
                    // Each landed hit marks the attacker with state bit 0x10000.
                    addFlags(1073807360);
                    syncAnimX();
                    // Each target is marked and records this attacker's pose, to settle in its own
                    // updateLogic.
                    other.addFlags(1082130432);
                    other.recordHit(this);
                }
            }
            return;
        }
    }

    public final void spawnHitEffect(short reserved) {
        // Reads the attack box in local coordinates, so the corner below is made world-relative by
        // adding the pixel position.
        copyAttackBox(2, boxA);
        if (!isAnimFinished()) {
            return;
        }
        // Only a box of zero width and zero height is skipped here.
        if (boxA[0] == boxA[2] && boxA[1] == boxA[3]) {
            return;
        }
        int frameFlag;
        // A negative pose flag value means no effect.
        if ((frameFlag = getAnimFrameValue()) < 0) {
            return;
        }
        // The effect id is FxTable.ids[flag + 16], placed at the attack box's right-bottom corner
        // and mirrored when the actor faces left.
        MainCanvas.overlay.spawn(FxTable.ids[frameFlag + 16], (posX >> 8) + boxA[2], (posY >> 8) + boxA[3],
                hasFlags(-2147483647), (short) 0);
    }

    public final boolean updateLink(Actor other) {
        int flags;
        // Class ids 21, 23, 29 and 30 link when this actor rests on top (below-probe bit 2); class
        // 26 links on front or back contact (bits 4 and 8). Every other class returns true without
        // changing the link.
        switch (GameData.classIds[other.typeId]) {
        case 21:
        case 23:
        case 29:
        case 30:
            // An existing link to the same actor is kept while the bodies still overlap and is
            // dropped when they separate.
            if ((linkedActor == other) && (linkedActor != null)) {
                linkedActor.fillBounds(1, Actor.boxA);
                fillBounds(1, Actor.boxB);
                if (linkedActor == other 
                        && GameMath.overlaps(Actor.boxA, Actor.boxB) == false) {
                         blockFlags = 0;
                         linkedActor = null;
                         return false;
                }
                break;
            }
            
            
            // Records the probe result in blockFlags for resolveLinkedCollision.
            if (((flags = probeCollision(other, 2)) & 2) != 0) {
                blockFlags = flags;
                linkedActor = other;
                return true;
            }
            return false;
        case 26:
            if ((linkedActor == other) && (linkedActor != null)) {
                linkedActor.fillBounds(1, Actor.boxA);
                fillBounds(1, Actor.boxB);
                if (linkedActor == other 
                        && GameMath.overlaps(Actor.boxA, Actor.boxB) == false) {
                         blockFlags = 0;
                         linkedActor = null;
                         return false;
                }
                break;
            }
            
            // Mask 12 probes front and back at once; either bit makes the link.
            if (((flags = probeCollision(other, 12)) & 12) != 0) {
                blockFlags = flags;
                linkedActor = other;
                return true;
            }
            return false;
        }
        // Reached by keeping an overlapping link or by any other class; both report true.
        return true;
    }
}
