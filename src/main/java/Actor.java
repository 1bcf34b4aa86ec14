import javax.microedition.lcdui.Graphics;

/**
 * The pooled shell behind every actor. A shell is bound to a record of ActorManager.actorData (or to
 * none, for shots and effects). Record words: [0] type, [2] state word (0x01 facing left, 0x02 gone,
 * 0x04 always active, 0x08 visible), [7] action, [8]/[9] x/y in pixels, [10..13] activation rect,
 * [14..] parameters, read with keys 0x400E and up. Enemies: [14] health, [15]/[16] speed x/y in
 * pixels a frame, [17] touch damage, [18] points. Positions and speeds are 8.8 fixed point.
 */
public abstract class Actor {

    // Type flags, ActorManager.typeFlags[type].
    public static final int CAN_BE_HIT = 1;
    public static final int HURTS_ON_TOUCH = 2;
    public static final int EXIT = 4;
    public static final int DIALOG = 8;
    public static final int WARNING = 16;

    // What a shell without a record is.
    public static final int RECORD = 0;
    public static final int SHOT = 1;
    public static final int EFFECT = 2;

    /**
     * Shared scratch rectangles: a second call that fills the same array overwrites the first
     * result, so callers keep their own rectangle in rectA and the other actor's in rectB.
     */
    public static short[] rectA = new short[4];
    public static short[] rectB = new short[4];
    public static short[] scratchRect = new short[4];

    /** The outcome of the last hit: 1 hit, -1 killed, 0 refused. */
    public static int hitResult;

    public int index;
    /**
     * -1 means the shell has no record; readConfig then reads 0 and setState writes nothing.
     */
    public int linkedIndex = -1;
    /** The actor's type: its animation, draw order and flags in the config's type table. */
    public int type;
    public int kind;
    public int animId = -1;
    public int action;
    public int frame;
    public int drawOrder;
    public int priority;
    /** Low byte: the record's state word. */
    public int flagsWord;
    /** 0x04000000 the animation loops, 0x08000000 it has reached its end. */
    public int animFlags;

    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int health;
    public int damage;
    public boolean fromPlayer;
    /** Set while the shell is on the active list. */
    public boolean live;

    /**
     * A record already marked gone (0x02) is refused unless keep is set. A call with record -1
     * leaves type as it was, so the caller sets it.
     */
    public boolean activate(int shellIndex, int record, boolean keep) {
        if (record >= 0 && !keep
                && (ActorManager.actorData[ActorManager.dataOffsets[record] + 2] & 0x02) != 0) {
            return false;
        }
        index = shellIndex;
        linkedIndex = record;
        kind = RECORD;
        live = true;
        if (record >= 0) {
            type = ActorManager.actorData[ActorManager.dataOffsets[record]];
        }
        return true;
    }

    public void init() {
        restore();
    }

    /** Sets the actor up from its record. */
    public void restore() {
        flagsWord = readConfig(2) & 0xff;
        animFlags = 0x04000000;
        animId = ActorManager.typeAnimations[type];
        drawOrder = ActorManager.typeDrawOrders[type];
        action = readConfig(7);
        frame = 0;
        posX = readConfig(8) << 8;
        posY = readConfig(9) << 8;
        velX = readConfig(15) << 8;
        velY = readConfig(16) << 8;
        accelX = 0;
        health = readConfig(0x400E);
        damage = readConfig(17);
        if ((flagsWord & 0x01) != 0) {
            velX = -velX;
        }
    }

    public void preUpdate() {
        // A killed actor, or a shot or an effect that has left the view, is done.
        if ((flagsWord & 0x02) != 0 || kind != RECORD && !inView(32)) {
            remove();
        }
    }

    /**
     * Shells taken off the list are skipped. Speeds are added after update, so a speed set in
     * update moves the actor in the same frame.
     */
    public void postUpdate() {
        if (!live) {
            return;
        }
        update();
        posX += velX;
        posY += velY;
    }

    public abstract void update();

    public void draw(Graphics g) {
        // The top bit selects flagsWord, so this tests the visible bit 0x08.
        if (testFlag(0x80000008)) {
            paint(g);
        }
    }

    public void paint(Graphics g) {
        if (animId < 0 || ActorManager.animations[animId] == null) {
            return;
        }
        // Screen position is the pixel position minus the camera. Bit 0x01 (facing left) mirrors
        // the frame.
        ActorManager.animations[animId].draw(g, action, frame, (posX >> 8) - ActorManager.cameraX,
                (posY >> 8) - ActorManager.cameraY, testFlag(0x80000001));
    }

    public boolean canDeactivate() {
        return true;
    }

    public void release() {
        live = false;
        linkedIndex = -1;
        kind = RECORD;
    }

    /** Takes the actor off the active list. */
    public void remove() {
        // The shell is released only when the manager really took it off, so a second remove does
        // nothing.
        if (live && ActorManager.deactivateActor(index) != null) {
            release();
        }
    }

    /**
     * Only the low byte of field picks the record word, and value is cut to a short.
     */
    public void setState(short field, int value) {
        if (linkedIndex >= 0) {
            ActorManager.actorData[ActorManager.dataOffsets[linkedIndex] + (field & 0xff)] = (short) value;
        }
    }

    /**
     * Only the low byte of key counts, so 0x400E reads word 14. Without a record every key reads
     * 0.
     */
    public int readConfig(int key) {
        if (linkedIndex < 0) {
            return 0;
        }
        return ActorManager.actorData[ActorManager.dataOffsets[linkedIndex] + (key & 0xff)];
    }

    // Masks with the top bit test flagsWord; masks with 0x40000000 test animFlags.
    public boolean testFlag(int mask) {
        // Example: 0x80000008 is negative and tests flagsWord & 0x08. 0x48000000 is positive and
        // tests animFlags & 0x08000000. The top two bits are always masked off.
        return ((mask < 0 ? flagsWord : animFlags) & mask & 0x3fffffff) != 0;
    }

    public void setFlag(int mask) {
        if (mask < 0) {
            flagsWord |= mask & 0x3fffffff;
        } else {
            animFlags |= mask & 0x3fffffff;
        }
    }

    public void clearFlag(int mask) {
        if (mask < 0) {
            flagsWord &= ~(mask & 0x3fffffff);
        } else {
            animFlags &= ~(mask & 0x3fffffff);
        }
    }

    public void setAction(int newAction) {
        action = newAction;
        frame = 0;
        // Clears only the end flag 0x08000000; the loop flag stays.
        clearFlag(0x48000000);
    }

    /** Steps the frame; at the end it sets the end flag and starts again if the animation loops. */
    public void updateAnimation() {
        if (animId < 0 || ActorManager.animations[animId] == null) {
            return;
        }
        Animation anim = ActorManager.animations[animId];
        // An action past the table counts as one frame.
        int count = action < anim.frameCounts.length ? anim.frameCounts[action] : 1;
        if (++frame >= count) {
            setFlag(0x48000000);
            // 0x44000000 tests the loop bit. Without it the frame holds on the last one, and every
            // later call sets the end flag again.
            frame = testFlag(0x44000000) ? 0 : count - 1;
        }
    }

    /** Rectangle type (1 body, 2 muzzle) of the current frame, relative to the actor's point. */
    public short[] getHitbox(int type, short[] rect) {
        // With no animation: a 16 by 16 box standing on the point, x -8..8, y -16..0.
        if (animId < 0 || ActorManager.animations[animId] == null) {
            rect[0] = -8;
            rect[1] = -16;
            rect[2] = 8;
            rect[3] = 0;
            return rect;
        }
        short[] r = ActorManager.animations[animId].getFrameRect(type, action, frame);
        // Mirrored: left and right swap and change sign, e.g. 2..10 becomes -10..-2.
        if (testFlag(0x80000001)) {
            rect[0] = (short) -r[2];
            rect[2] = (short) -r[0];
        } else {
            rect[0] = r[0];
            rect[2] = r[2];
        }
        rect[1] = r[1];
        rect[3] = r[3];
        return rect;
    }

    /** The same rectangle in map pixels. */
    public short[] getRect(int type, short[] rect) {
        getHitbox(type, rect);
        ActorManager.translateRect(rect, posX >> 8, posY >> 8);
        return rect;
    }

    /** Whether the actor's point is inside the view, with a margin. */
    public boolean inView(int margin) {
        int x = posX >> 8;
        int y = posY >> 8;
        return x >= ActorManager.viewBounds[0] - margin && x <= ActorManager.viewBounds[2] + margin
                && y >= ActorManager.viewBounds[1] - margin && y <= ActorManager.viewBounds[3] + margin;
    }

    /** Takes a hit; a kill adds the actor's points to the level score and the bonus line. */
    public void interact(Actor attacker, int amount, boolean flag) {
        // Points are added only on a kill (hitResult -1), not on a plain hit or a refused one.
        if (takeDamage(attacker, amount) && hitResult == -1) {
            ActorManager.stageResults[1] += readConfig(18);
            GameCanvas.message = "消灭";
            GameCanvas.bonusCount++;
            GameCanvas.bonusTimer = 40;
        }
    }

    public boolean takeDamage(Actor attacker, int amount) {
        // Reset first, so a refused hit reads 0.
        hitResult = 0;
        if (health <= 0) {
            return false;
        }
        health -= amount;
        hitResult = 1;
        if (health <= 0) {
            // Health never goes below 0, so the next hit is refused.
            health = 0;
            hitResult = -1;
            // Gone for good: the record is not brought back when the view returns; the shell goes in
            // its own next preUpdate.
            setState((short) 2, readConfig(2) | 0x02);
            flagsWord |= 0x02;
        }
        return true;
    }

    /** The actor the player steers. */
    public static Actor focus() {
        return ActorManager.altMode ? (Actor) ActorManager.altPlayer : ActorManager.player;
    }

    /** Hurts the player when touching it, for types marked so. */
    protected void touchPlayer() {
        Actor player = focus();
        if ((ActorManager.typeFlags[type] & HURTS_ON_TOUCH) == 0 || health <= 0 || player == null) {
            return;
        }
        // Damage is dealt on every frame of overlap unless the player's takeDamage refuses it.
        if (ActorManager.rectsOverlap(getRect(1, rectA), player.getRect(1, rectB))) {
            player.takeDamage(this, damage);
        }
    }

    /** A shot flies straight and hits the first thing that can be hit; an effect plays once. */
    protected void updateShot() {
        if (kind == EFFECT) {
            updateAnimation();
            if (testFlag(0x48000000)) {
                remove();
            }
            return;
        }
        // Tested at the next position. Tiles 1 and 14 stop shots.
        int tile = TileMap.getTileAtPixel(posX + velX, posY + velY);
        if (tile == 1 || tile == 14) {
            remove();
            return;
        }
        getRect(1, rectA);
        // Moved by this frame's speed, so the hit is tested where postUpdate will put the shot.
        ActorManager.translateRect(rectA, velX >> 8, velY >> 8);
        Actor player = focus();
        for (int u = ActorManager.activeHead; u >= 0; u = ActorManager.nextIndex[u]) {
            Actor other = ActorManager.actors[u];
            // Player shots hit living record actors of hittable types other than the player. Other
            // shots hit only the player.
            boolean target = fromPlayer ? other != player && other.kind == RECORD
                    && (ActorManager.typeFlags[other.type] & CAN_BE_HIT) != 0 && other.health > 0 : other == player;
            if (target && ActorManager.rectsOverlap(rectA, other.getRect(1, rectB))) {
                if (fromPlayer) {
                    // Player shots go through interact so that kills score; other shots only deal
                    // damage.
                    other.interact(player, damage, false);
                } else {
                    other.takeDamage(this, damage);
                }
                // A shot ends on its first target.
                remove();
                return;
            }
        }
    }

    /** Tile types that are stood on. */
    public static boolean isFloorTile(int tile) {
        return tile == 1 || tile == 8 || tile == 13 || tile == 14;
    }
}
