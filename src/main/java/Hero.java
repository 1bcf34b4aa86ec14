/*
 * Runs the character steered by input, once per tick through update: keys choose a state,
 * changeState picks the action for it, and updateByState runs the state's routine, which hands
 * back a new action through nextState. The hero then moves through the tile map with collision,
 * and applyMovement steers the camera target from per-tick request bits. Positions and velocities
 * are fixed point with 8 fraction bits, so >> 8 gives pixels. Static fields such as
 * invulnerableTicks, deathPending, dashRequested and landed are shared with other code and carry
 * requests between ticks. paint draws the sprite, blinking while invulnerable, and for role 1 with
 * weapon 3 it also applies that weapon's hits.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player controlled character.
 */
public final class Hero extends Entity {
    /**
     * Both nearby fields are set to null near the end of every normal update, after movement;
     * nothing in this class assigns them any other value.
     */
    public Actor nearbyActor;
    public Actor nearbyTarget;
    /**
     * Pixel offset added to the draw Y of the hero, of the role 1 weapon 3 overlay and of the
     * effect.
     */
    public static int drawOffsetY = 6;
    /** Sprite animation index for actions, -1 if none */
    public byte[][] actionFrames = new byte[][]{{
        -1, 3, 0, 0, 0, 
        1, 2, 0, -1, -1, 
        -1, -1, -1, -1, -1, 
        -1, -1, -1, -1, -1, 
        -1, -1, -1, -1}, {
        -1, 23, 20, 20, 20, 
        21, 22, 20, -1, -1, 
        -1, -1, -1, -1, -1, 
        -1, -1, -1, -1, -1, 
        -1, -1, -1, -1}
    };
    /**
     * Holds System.currentTimeMillis from the last spawned effect and is compared with
     * actionCooldowns.
     */
    public long lastActionTime;
    /**
     * Indexed [role][weapon]. restore fills entry [r][w] from config key 0x4014 + w + r * 4, so
     * role 1 with weapon 2 reads key 0x401A.
     */
    public static int[][] actionCooldowns = new int[2][4];
    public static int spriteRowStride = 6;
    public byte[][] effectFrames = new byte[][]{
        {
        21, 18, 18, 18, 19, 
        20, 27, 27, 27, 27, 
        27, 27, 25, 22, 22, 
        22, 23, 24, 25, 22, 
        22, 22, 23, 24}, {
        21, 18, 18, 18, 19, 
        20, 26, 26, 26, 26, 
        26, 26, 26, 26, 26, 
        26, 26, 26, -1, -1, 
        -1, -1}
    };
    /**
     * First index into EffectData.frameMap, read from config in restore.
     */
    public int stageIndex;
    /**
     * Set when the foot probe in moveAndCollide reaches the map's last row. The next update turns
     * it into state 8 and clears it.
     */
    public static boolean deathPending;
    /**
     * Frame counter for the effect drawn by drawEffect. It advances on each paint and wraps to 0
     * at the current effect's frame count.
     */
    public int effectFrame;
    /**
     * Camera and boundary request bits. update and moveAndCollide read them, and applyMovement
     * merges them with defaultFlags and resets them to 0; every branch of update calls
     * applyMovement.
     */
    public int pendingFlags;
    /**
     * Camera defaults, reset to 1548 (0x060C) on each state change. applyMovement uses the low
     * byte and the second byte from here wherever pendingFlags has those bytes at zero.
     */
    public int defaultFlags;
    /**
     * Frame of the role 1 weapon 3 overlay drawn in paint. setAction resets it.
     */
    public int animFrame;

    /**
     * Counted down once at the start of each update. While it is above 0, takeDamage ignores hits
     * from others, and paint draws the sprite only on even values, so the hero blinks.
     */
    public static int invulnerableTicks;
    /**
     * update consumes this flag by entering state 13, but only when the hero is in state 0 or 2.
     * While it stays set, takeDamage ignores hits from others.
     */
    public static boolean dashRequested;
    /**
     * Set by respawn and cleared by landAt. While it is set and the action is 7, applyMovement
     * keeps the current camera Y target.
     */
    public static boolean landed;

    /*-------------------------------------------------------------------------*\
     *  Entity - Construction 
    \*-------------------------------------------------------------------------*/
    
    public final void restore() {
        // Role 1 makes the hero type 1 before super.restore() runs, so the base restore already
        // sees the forced type.
        if (ActorManager.role == 1) {
            type = 1;
            animId = ActorManager.typeAnimations[type];
        }
        super.restore();
        invulnerableTicks = 0;
        // Config positions are in pixels and become fixed point here.
        startType = readConfig(2);
        posX = readConfig(8) << 8;
        posY = readConfig(9) << 8;
        stageIndex = readConfig(0x400F);
        // animId is read again from the type as it stands after super.restore.
        animId = ActorManager.typeAnimations[type];
        action = readConfig(7);
        for (int outer = 0; outer < actionCooldowns.length; outer++) {
            for (int inner = 0; inner < actionCooldowns[outer].length; inner++) {
                actionCooldowns[outer][inner] = readConfig(0x4014 + inner + outer * actionCooldowns[outer].length);
            }
        }
        gravity = 30;
        // A config value of 1 sets the hero on the floor in state 0. Any other value drops the hero
        // in with the falling action 7 and resets the vertical speed.
        if (readConfig(0x4010) == 1) {
            dropToFloor();
            changeState(0);
        } else {
            changeState(4);
            setAction(7);
            velY = 0;
            jumpVelocity = 512;
        }
        health = readConfig(0x400E);
        // Input is cleared so that keys held before the restore do not act on the first update.
        InputHandler.clear();
    }

    /*-------------------------------------------------------------------------*\
     *  Entity - Action Control 
    \*-------------------------------------------------------------------------*/
    
    public final void setAction(int newAction) {
        super.setAction(newAction);
        // animFrame restarts so that the paint overlay begins at frame 0 for each new action.
        animFrame = 0;
    }

    /*-------------------------------------------------------------------------*\
     *  Entity - State Machine 
    \*-------------------------------------------------------------------------*/
    
    public final void changeState(int newState) {
        // Each state change resets the camera defaults and sets both flag groups again. The death
        // paths clear 0x44000000 after calling this.
        defaultFlags = 1548;
        setFlag(0x80000040);
        setFlag(0x44000000);
        super.changeState(newState);
        switch(newState) {
            case 0:
                // Idle and jump entry also store their action in nextState, so update's later
                // nextState != action check keeps it.
                nextState = 2;
                setAction(nextState);
                return;
            case 13:
                setAction(4);
                // Entering state 13 facing left turns the hero round, so the run goes right.
                if (getFacing() == -1) turnAround();
                return;
            case 12:
                invulnerableTicks = 2;
                setAction(15);
                return;
            case 11:
                setAction(14);
                return;
            case 8:
                setAction(12);
                return;
            case 10:
                return;
            case 6:
                setAction(9);
                return;
            case 4:
                nextState = 8;
                setAction(nextState);
                return;
            case 5:
            case 7:
            case 9:
            default:
                return;
            case 2:
                // The action follows the forward key that is held: 4 for horizontal, 5 for the up
                // diagonal, 6 for the down diagonal. With none held, the action is whatever
                // nextState already held.
                if (InputHandler.isHeld(horizontalKey(true))) {
                    nextState = 4;
                } else if (InputHandler.isHeld(upDiagonalKey(true))) {
                    nextState = 5;
                } else if (InputHandler.isHeld(downDiagonalKey(true))) {
                    nextState = 6;
                }
                setAction(nextState);
        }
    }

    public final void update() {
        // The countdown runs before any damage check in this tick.
        if (invulnerableTicks > 0) invulnerableTicks--;
        if (dashRequested && (state == 0 || state == 2)) {
            changeState(13);
            dashRequested = false;
        }
        // The dash state skips input, state logic and the attack check; it only moves, animates
        // and updates the camera.
        if (state == 13) {
            moveAndCollide();
            updateAnimation();
            applyMovement();
            return;
        }
        // In debug builds, state 10 is free movement: each held direction moves the hero 16 pixels
        // (4096 in fixed point), with no collision.
        if (Debug.enabled && state == 10) {
            if (InputHandler.isHeld(8)) {
                posX += 4096;
            } else if (InputHandler.isHeld(4)) {
                posX -= 4096;
            } else if (InputHandler.isHeld(1)) {
                posY -= 4096;
            } else if (InputHandler.isHeld(2)) {
                posY += 4096;
            }
            applyMovement();
            return;
        }
        if (InputHandler.isPressed(1024)) ActorManager.cycleSlot(true);
        // Key 2048 starts the strike of state 12, but only from state 0 or 2.
        if (InputHandler.isPressed(2048) && (state == 0 || state == 2)) changeState(12);
        if (deathPending) {
            if (state != 8 && state != 11) {
                changeState(8);
                clearFlag(0x44000000);
            }
            deathPending = false;
        }
        // Going more than 320 pixels plus three tile heights below the camera, or three tile
        // heights left of it, costs all remaining health. For example, with 16-pixel tiles the
        // lower limit is 368 pixels below cameraY. The hero passes itself as attacker, so
        // invulnerability does not block this hit.
        if ((ActorManager.activeMapId >= 0 || (pendingFlags & 0x80000000) != 0) 
            && posY >> 8 > ActorManager.cameraY + (320 + TileMap.tileHeight * 3) && health > 0) {
            takeDamage(this, health);
        }
        if ((ActorManager.activeMapId >= 0 || (pendingFlags & 0x60000000) != 0) 
            && posX >> 8 < ActorManager.cameraX - TileMap.tileHeight * 3 && health > 0) {
            takeDamage(this, health);
        }
        // nextState starts out equal to the action, so the state routines change the action only
        // by assigning nextState. setAction runs only on a real change, which keeps animFrame
        // running.
        nextState = action;
        updateByState();
        if (nextState != action) setAction(nextState);
        moveAndCollide();
        updateAnimation();
        applyMovement();
        nearbyActor = null;
        nearbyTarget = null;
        // The attack effect spawns only after movement and the camera update for this tick.
        if (ActorManager.needsRedraw && !ActorManager.opening) tryAttack();
    }

    /*-------------------------------------------------------------------------*\
     *  Entity - Input Processing 
    \*-------------------------------------------------------------------------*/
    
    private void tryAttack() {
        // For this role and weapon, the overlay in paint deals the hits, and no effect spawns
        // here.
        if (ActorManager.role == 1 && ActorManager.weapon == 3) return;
        // The action's entry in actionFrames is the row offset into frameMap; -1 means the action
        // spawns nothing.
        byte attackFrame = actionFrames[ActorManager.role][action];
        if (attackFrame == -1) return;
        // Cooldowns are in milliseconds and are chosen by role and weapon. lastActionTime is
        // only updated when an effect actually spawns.
        if (System.currentTimeMillis() - lastActionTime >= actionCooldowns[ActorManager.role][ActorManager.weapon]) {
            if (action == 7) {
                if (InputHandler.isHeld(1)) {
                    byte frameOffset = actionFrames[ActorManager.role][1];
                    // Holding up in action 7 spawns the effect 40 pixels above the hero's
                    // position.
                    int spawnX = posX >> 8;
                    int spawnY = (posY >> 8) - 40;
                    // Each weapon owns a block of 5 rows in frameMap. For example, offset 3 with
                    // weapon 2 uses row 13.
                    Effects.spawn(EffectData.frames[EffectData.frameMap[stageIndex][frameOffset + ActorManager.weapon * 5][0]], spawnX, spawnY, testFlag(0x80000001), true);
                } else if (InputHandler.isHeld(2)) {
                    // Down-held spawns use row 4 on role 0 and row 24 on role 1, before the
                    // weapon block is added.
                    int spawnRow = 4 + 20 * ActorManager.role;
                    int spawnX = posX >> 8;
                    int spawnY = (posY >> 8) - 15;
                    Effects.spawn(EffectData.frames[EffectData.frameMap[stageIndex][spawnRow + ActorManager.weapon * 5][0]], spawnX, spawnY, testFlag(0x80000001), true);
                } else {
                    // Otherwise the effect spawns at rect 2's first corner, rectA[0] and rectA[1].
                    getRect(2, Actor.rectA);
                    Effects.spawn(EffectData.frames[EffectData.frameMap[stageIndex][attackFrame + ActorManager.weapon * 5][0]], Actor.rectA[0], Actor.rectA[1], testFlag(0x80000001), true);
                }
            } else {
                getRect(2, Actor.rectA);
                Effects.spawn(EffectData.frames[EffectData.frameMap[stageIndex][attackFrame + ActorManager.weapon * 5][0]], Actor.rectA[0], Actor.rectA[1], testFlag(0x80000001), true);
            }
            lastActionTime = System.currentTimeMillis();
        }
    }

    /*-------------------------------------------------------------------------*\
     *  Entity - Rendering 
    \*-------------------------------------------------------------------------*/
    
    private void drawEffect(Graphics graphics) {
        if (ActorManager.role == 1 && ActorManager.weapon == 3) return;
        if (action < 1 || action > 6) return;
        // effectFrames rows are grouped by weapon in blocks of spriteRowStride (6), indexed by
        // action - 1. For example, action 3 with weapon 2 reads entry 14. Negative entries mean no
        // effect.
        byte effectId = effectFrames[ActorManager.role][action - 1 + ActorManager.weapon * spriteRowStride];
        if (effectId < 0) return;
        Animation muzzle = ActorManager.animations[39];
        getRect(2, Actor.rectA);
        // The counter is shared by all effect ids, so switching to an effect with fewer frames
        // restarts it at 0.
        if (effectFrame >= muzzle.frameCounts[effectId]) effectFrame = 0;
        // The effect is drawn at rect 2's right edge and top and is mirrored by the facing flag.
        muzzle.draw(graphics, effectId, effectFrame++, Actor.rectA[2] - ActorManager.cameraX, Actor.rectA[1] - ActorManager.cameraY + drawOffsetY, testFlag(0x80000001));
    }

    /*-------------------------------------------------------------------------*\
     *  Hero - State Updates 
    \*-------------------------------------------------------------------------*/
    
    private void updateByState() {
        // ticks and stateTime advance every tick before the state routine runs. States that have
        // no routine here do nothing in this step.
        ++ticks;
        ++stateTime;
        switch(state) {
            case 0:
                updateIdle();
                return;
            case 2:
                updateMove();
                return;
            case 4:
                updateJump();
                return;
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            default:
                return;
            case 12:
                updateAttack();
                return;
            case 8:
            case 11:
                updateDeath();
        }
    }

    private void updateAttack() {
        // Set to 2 again on every tick of the strike, so the countdown in update never brings it
        // to 0 mid strike.
        invulnerableTicks = 2;
        if (action == 15) {
            // Action 15 is the wind-up. When flag 0x48000000 tests true, the hero switches to
            // action 16, starts a 15-tick screen shake with offset 2 and triggers the effects.
            if (testFlag(0x48000000)) {
                setAction(nextState = 16);
                GameCanvas.shaking = true;
                GameCanvas.shakeOffset = 2;
                GameCanvas.shakeTicks = 15;
                Effects.trigger();
                return;
            }
        } else if (action == 16) {
            // On each tick of action 16, every hittable actor that is alive and whose rect 1
            // overlaps the hero's rect 2 is hit again.
            for (int node = ActorManager.activeHead; node >= 0; node = ActorManager.nextIndex[node]) {
                Actor other = ActorManager.actors[node];
                // Only actors of a type that can be hit and that still have health can be hit.
                if ((ActorManager.typeFlags[other.type] & Actor.CAN_BE_HIT) == 0 || other.health <= 0) continue;
                other.getRect(1, Actor.rectA);
                getRect(2, Actor.rectB);
                if (ActorManager.rectsOverlap(Actor.rectA, Actor.rectB)) {
                    // The strike deals twice the configured damage. Key 0x4012 is used on role 0
                    // and 0x4013 otherwise.
                    other.interact(this, readConfig(ActorManager.role == 0 ? 0x4012 : 0x4013) * 2, false);
                }
            }
            // When the flag tests true again, the strike ends in idle and invulnerability drops at
            // once.
            if (testFlag(0x48000000)) {
                changeState(0);
                invulnerableTicks = 0;
            }
        }
    }

    private void updateIdle() {
        // horizontalKey(false) and the diagonal versions give the keys that point behind the hero,
        // so this branch runs only when none of them is held.
        if (!InputHandler.isHeld(horizontalKey(false)) && !InputHandler.isHeld(upDiagonalKey(false)) && !InputHandler.isHeld(downDiagonalKey(false))) {
            // Holding down picks action 3. If key 16384 is held as well, the hero drops through
            // the tile under its feet when that tile is 0 or 2.
            if (InputHandler.isHeld(2)) {
                nextState = 3;
                if (InputHandler.isHeld(16384)) {
                    getRect(1, Actor.rectA);
                    // The column is the centre of rect 1: for example, left 100 and right 116 with
                    // 16-pixel tiles give 216 / 32 = 6. The row comes from the bottom edge.
                    int row = Actor.rectA[3] / TileMap.tileWidth;
                    int tile = TileMap.getTile((Actor.rectA[0] + Actor.rectA[2]) / (TileMap.tileWidth << 1), row);
                    if (tile == 2 || tile == 0) {
                        changeState(6);
                        setAction(9);
                        velX = 0;
                        velY = 512;
                        jumpVelocity = 768;
                        // Moving posY down by a whole tile puts the feet past that tile. The fall
                        // then starts at velY 512, which is 2 pixels per tick.
                        posY += TileMap.tileHeight << 8;
                    }
                }
                return;
            }
            // Key 16 drops through the same way without down being held.
            if (InputHandler.isPressed(16)) {
                getRect(1, Actor.rectA);
                int row = Actor.rectA[3] / TileMap.tileWidth;
                int tile = TileMap.getTile((Actor.rectA[0] + Actor.rectA[2]) / (TileMap.tileWidth << 1), row);
                if (tile == 2 || tile == 0) {
                    changeState(6);
                    setAction(9);
                    velX = 0;
                    velY = 512;
                    jumpVelocity = 768;
                    posY += TileMap.tileHeight << 8;
                }
            } else if (InputHandler.isHeld(1)) {
                nextState = 1;
            } else nextState = 2;
        } else {
            // Holding a backward key while idle turns the hero round.
            turnAround();
        }
        // A forward key starts the move state and replaces the idle result. Otherwise a press of
        // key 16384 starts a jump.
        if (InputHandler.isHeld(horizontalKey(true)) || InputHandler.isHeld(upDiagonalKey(true)) || InputHandler.isHeld(downDiagonalKey(true))) {
            changeState(2);
            return;
        }
        if (InputHandler.isPressed(16384)) changeState(4);
    }

    private void updateMove() {
        // The up diagonal wins over the down diagonal, which wins over plain forward; with none
        // held the hero goes idle. A jump press afterwards overrides the choice.
        if (InputHandler.isHeld(upDiagonalKey(true))) {
            nextState = 5;
        } else if (InputHandler.isHeld(downDiagonalKey(true))) {
            nextState = 6;
        } else if (InputHandler.isHeld(horizontalKey(true))) {
            nextState = 4;
        } else changeState(0);
        if (InputHandler.isPressed(16384)) {
            changeState(4);
            return;
        }
    }

    private void updateJump() {
        // Action 8 lasts until flag 0x48000000 tests true, and then action 7 takes over. In action
        // 7 a backward press turns the hero, the left and right keys give a fixed 7 pixels per
        // tick, and releasing them stops horizontal motion.
        switch (action) {
        case 7:
            if (InputHandler.isPressed(horizontalKey(false))) turnAround();
            if (InputHandler.isPressed(4) || InputHandler.isHeld(4)) {
                velX = -1792;
                return;
            } else if (InputHandler.isPressed(8) || InputHandler.isHeld(8)) {
                velX = 1792;
                return;
            } else velX = 0;
            return;
        case 8:
            if (testFlag(0x48000000)) {
                nextState = 7;
                setAction(nextState);
            }
            return;
        default:
            return;
        }
    }

    private void updateDeath() {
        // Flag group 0x44000000 is cleared on every tick of a death state.
        clearFlag(0x44000000);
        switch (action) {
            case 14:
                // updateByState also raises ticks, so in action 14 it grows by 2 per tick until it
                // reaches 10.
                if (ticks++ >= 10) {
                    respawn(false);
                    return;
                }
                break;
        }
        // In any death action, the hero also respawns once inView(0) reports false.
        if (!inView(0)) {
            respawn(false);
        }
    }

    public final void respawn(boolean reset) {
        // lives is the remaining respawn count. When it reaches zero, control passes to game
        // state 12.
        if (ActorManager.lives > 0) {
            // The hero comes back falling in action 7, with its configured health and 40 ticks of
            // invulnerability. landed is set, so the camera Y target holds until landAt clears it.
            changeState(4);
            setAction(7);
            velY = 512;
            jumpVelocity = 512;
            health = readConfig(0x400E);
            // findFoothold returns pixel coordinates, which are converted to fixed point here; with
            // no foothold the hero stays where it is.
            int[] foothold = findFoothold();
            if (foothold != null) {
                posX = foothold[0] << 8;
                posY = foothold[1] << 8;
            }
            Debug.check(posX >= 0 && posY >= 0, "--------------------find foothold error!-----------");
            ActorManager.lives--;
            landed = true;
            invulnerableTicks = 40;
            setMode(1);
            // The weapon in use is disabled and the selection moves on.
            if (ActorManager.weapon > 0) {
                ActorManager.slotFlags[ActorManager.weapon] = 0;
                ActorManager.cycleSlot(false);
            }
            return;
        }
        GameCanvas.changeState(12);
    }

    /**
     * Scans columns one tile width apart, starting 20 pixels inside the left view bound, and walks
     * each column up from the bottom bound one tile height at a time. The first cell holding tile
     * 1 or 2 with tile 0, 8 or 13 above it is taken. The point then rises up to 6 tile heights
     * while the tile above is not 1. Coordinates stay in pixels; the cell is found by dividing
     * probeX by tileHeight and probeY by tileWidth.
     */
    private static int[] findFoothold() {
        try {
            for (int probeX = ActorManager.viewBounds[0] + 20; probeX < ActorManager.viewBounds[2]; probeX += TileMap.tileWidth) {
                int probeY = ActorManager.viewBounds[3];
                while (probeY > ActorManager.viewBounds[1]) {
                    if ((TileMap.getTile(probeX / TileMap.tileHeight, (probeY) / TileMap.tileWidth) == 1 || TileMap.getTile(probeX / TileMap.tileHeight, (probeY) / TileMap.tileWidth) == 2) && (
                            TileMap.getTile(probeX / TileMap.tileHeight, (probeY) / TileMap.tileWidth - 1) == 0
                            || TileMap.getTile(probeX / TileMap.tileHeight, (probeY) / TileMap.tileWidth - 1) == 8
                            || TileMap.getTile(probeX / TileMap.tileHeight, (probeY) / TileMap.tileWidth - 1) == 13)) {
                        for (int step = 0; step < 6; step++) {
                            if (TileMap.getTile(probeX / TileMap.tileHeight, (probeY) / TileMap.tileWidth - 1) == 1) {
                                break;
                            }
                            probeY -= TileMap.tileHeight;
                        }
                        return new int[]{probeX, probeY};
                    }
                    probeY -= TileMap.tileHeight;
                }
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public final boolean takeDamage(Actor attacker, int amount) {
        // hitResult stays 1 for a hit that lands or is ignored and becomes -1 when the hit kills.
        Actor.hitResult = 1;
        // Hits are ignored while invulnerable, already dead or dashing, unless the hero is its own
        // attacker; the fall-off checks in update rely on this.
        if ((invulnerableTicks > 0 || health <= 0 || dashRequested) 
            && attacker != this) return false;
        // A zero or negative amount leaves health unchanged, but the death check and the 18
        // invulnerable ticks below still apply.
        if (amount > 0) {
            health -= amount;
            if (health < 0) health = 0;
        }
        if (health <= 0) {
            changeState(8);
            clearFlag(0x44000000);
            Actor.hitResult = -1;
        } else {
            invulnerableTicks = 18;
        }
        return true;
    }

    private int horizontalKey(boolean forward) {
        // The facing flag swaps the pair. With forward false and facing right, the key is 4.
        // Setting either one gives 8.
        if (forward ^ testFlag(0x80000001)) {
            return 8;
        }
        return 4;
    }

    private int upDiagonalKey(boolean forward) {
        // This uses the same pairing as horizontalKey: forward != facing acts as XOR, giving 64 in
        // one case and 32 in the other.
        if (forward != testFlag(0x80000001)) {
            return 64;
        }
        return 32;
    }

    private int downDiagonalKey(boolean forward) {
        // The same pairing for the down diagonal gives 512 or 256.
        if (forward != testFlag(0x80000001)) {
            return 512;
        }
        return 256;
    }

    private void applyMovement() {
        int mask = this.pendingFlags & 0xFF000000;
        int flags;
        // A request with no top-byte bits is used as it stands. Otherwise the request's top byte
        // is kept, and each of the two low bytes comes from the request when that byte is non-zero
        // there, else from defaultFlags.
        if (this.pendingFlags != 0 && mask == 0) {
            flags = this.pendingFlags;
        } else {
            flags = mask | ((this.pendingFlags & 255) != 0 ? this.pendingFlags : defaultFlags) & 255
                | ((this.pendingFlags & 65280) != 0 ? this.pendingFlags : defaultFlags) & 65280;
        }
        int targetY;
        // Bit 0x2000000, or a respawn fall that has not landed yet, keeps the current Y target.
        if ((flags & 0x2000000) != 0 || action == 7 && !landed) {
            targetY = ActorManager.viewTargetY;
        } else {
            // The low byte sets how far above the hero the target sits: with the default 12 it is
            // (12 - 8) * 20 = 80 pixels above.
            targetY = (posY >> 8) - ((flags & 255) - 8) * 20;
            // Bit 0x80000000 stops the target from moving below the current one.
            if ((flags & 0x80000000) != 0 && ActorManager.viewTargetY < targetY) targetY = ActorManager.viewTargetY;
        }
        // Bit 0x1000000 keeps the current X target. Otherwise the second byte sets a lead: the
        // default 0x06 gives ((0x600 - 0x800) >> 8) * 15 = -30, so the anchor lies 30 pixels right
        // of the hero.
        int offsetX = (flags & 0x1000000) != 0 
            ? (posX >> 8) - ActorManager.viewTargetX 
            : ((flags & 65280) - 2048 >> 8) * 15;
        int anchorX = (posX >> 8) - offsetX;
        // Unless bit 0x8000000 is set, the anchor never goes left of the current target, so the
        // view scrolls only rightward. Bit 0x4000000 caps the anchor at the current target.
        if ((flags & 0x4000000) != 0) anchorX = Math.min(anchorX, ActorManager.viewTargetX);
        if ((flags & 0x8000000) == 0) anchorX = Math.max(anchorX, ActorManager.viewTargetX);
        // Bit 0x10000000 stops the Y target from moving lower.
        if ((flags & 0x10000000) != 0) targetY = Math.min(targetY, ActorManager.viewTargetY);
        ActorManager.setViewTarget(anchorX, targetY);
        clampToBounds();
        // A request lasts for one tick only.
        this.pendingFlags = 0;
    }

    private void clampToBounds() {
        // Addition binds tighter than the shift here, so the hero is held 10 whole pixels inside
        // the view bounds, and motion out of the view stops there.
        if (posX <= ActorManager.viewBounds[0] + 10 << 8 && velX <= 0) {
            posX = ActorManager.viewBounds[0] + 10 << 8;
            accelX = 0;
            velX = 0;
        } else if (posX >= (ActorManager.viewBounds[2] - 10 << 8) && velX >= 0) {
            posX = ActorManager.viewBounds[2] - 10 << 8;
            accelX = 0;
            velX = 0;
        }
    }

    public final void paint(Graphics graphics) {
        if (animId < 0) return;
        Animation anim = ActorManager.animations[animId];
        if (invulnerableTicks % 2 == 0) {
            anim.draw(graphics, action, frame, (posX >> 8) - ActorManager.cameraX, (posY >> 8) - ActorManager.cameraY + drawOffsetY, this.testFlag(0x80000001));
        }
        // Role 1 with weapon 3 draws an overlay for every action that has an actionFrames entry.
        // It uses sequence 18 in action 7 and action + 16 otherwise.
        if (ActorManager.role == 1 && ActorManager.weapon == 3 && actionFrames[ActorManager.role][action] != -1) {
            int animIndex;
            int drawX;
            int drawY;
            if (action == 7) {
                animIndex = 18;
                drawX = posX >> 8;
                drawY = posY >> 8;
            } else {
                animIndex = action + 16;
                drawX = posX >> 8;
                drawY = posY >> 8;
            }
            anim.draw(graphics, animIndex, animFrame, drawX - ActorManager.cameraX, drawY - ActorManager.cameraY + drawOffsetY, this.testFlag(0x80000001));
            // rectA is replaced by the overlay frame's rect 1, shifted to the hero's pixel
            // position and tested against every live hittable actor. Each overlap deals damage
            // from config key 0x4011 on every paint.
            Actor.rectA = anim.getFrameRect(1, animIndex, animFrame);
            ActorManager.translateRect(Actor.rectA, posX >> 8, posY >> 8);
            for (int node = ActorManager.activeHead; node >= 0; node = ActorManager.nextIndex[node]) {
                Actor other = ActorManager.actors[node];
                if ((ActorManager.typeFlags[other.type] & Actor.CAN_BE_HIT) == 0 || other.health <= 0) continue;
                other.getRect(1, Actor.rectB);
                if (ActorManager.rectsOverlap(Actor.rectA, Actor.rectB)) {
                    other.interact(this, readConfig(0x4011), true);
                }
            }
            // The overlay frame advances once per paint and wraps at the sequence's frame count.
            if (++animFrame >= anim.frameCounts[animIndex]) animFrame = 0;
        } 
        if (ActorManager.needsRedraw && !ActorManager.opening) drawEffect(graphics);
    }

    private void moveAndCollide() {
        // State 9 skips the motion step, but the probes below still run with the current velocity.
        if (state != 9) {
            updateMotion(false, true);
        }
        // Hitbox 1 holds offsets from the hero's position: rectA[0] and rectA[2] are the left and
        // right edges, and rectA[1] and rectA[3] are the top and bottom.
        getHitbox(1, Actor.rectA);
        int floorCheckX = 0;
        int probeX;
        // The horizontal probe sits on the leading edge: the side the hero moves toward, or the
        // facing side when it stands still.
        if (velX != 0) {
            probeX = posX + ((velX < 0 ? Actor.rectA[0] : Actor.rectA[2]) << 8);
        } else {
            probeX = posX + ((testFlag(0x80000001) ? Actor.rectA[0] : Actor.rectA[2]) << 8);
        }
        // footY is 2 pixels below the hitbox bottom.
        int footY = this.posY + (Actor.rectA[3] << 8) + 512;
        int probeX1 = probeX + velX;
        int probeY;
        // The vertical probe looks ahead by velY. A speed of more than one tile height per tick is
        // limited to half a tile down or one whole tile up.
        if (Math.abs(velY >> 8) <= TileMap.tileHeight) {
            probeY = footY + velY;
        } else {
            probeY = footY + (velY > 0 ? TileMap.tileHeight << 7 : -(TileMap.tileHeight << 8));
        }
        // Once the probe Y reaches (TileMap.rowCount - 1) << 8 while the hero is alive, health
        // drops to 0 and the death waits for the next update.
        if (probeY >= (TileMap.rowCount - 1) << 8 && health > 0) {
            health = 0;
            deathPending = true;
        }
        // rows is the number of tile heights the hitbox spans, and rows + 1 cells are read up from
        // the probe. Tiles 1 and 14 block. The first cell is skipped when the tile at the hero's X
        // and the probe Y is a floor tile, or in state 9.
        int rows = (Actor.rectA[3] + 2 - Actor.rectA[1]) / TileMap.tileHeight;
        byte[] column = TileMap.getTileColumn(probeX1, probeY, rows);
        for (int row = 0; row <= rows; row++) {
            if (column[row] != 1 && column[row] != 14 || row == 0 && (Actor.isFloorTile(TileMap.getTileAtPixel(posX, probeY)) 
                || state == 9)) continue;
            // The hero is placed just outside the blocking cell. For example, with 16-pixel tiles
            // and cell 5, moving left puts the left edge at 97, and moving right puts the right
            // edge at 79.
            int cell = probeX1 < 0 ? -1 : (probeX1 >> 8) / TileMap.tileWidth;
            if (velX < 0) {
                posX = ((cell + 1) * TileMap.tileWidth - (Actor.rectA[0] - 1)) << 8;
                probeX = posX + (Actor.rectA[0] << 8);
            } else if (velX > 0) {
                posX = ((cell * TileMap.tileWidth - Actor.rectA[2]) - 1) << 8;
                probeX = posX + (Actor.rectA[2] << 8);
            }
            // Horizontal speed survives the block only when the tile at the hero's position is a
            // slope.
            if (Entity.slopeType(TileMap.getTileAtPixel(posX, posY)) == 0) velX = 0;
            probeX1 = probeX;
            break;
        }
        // Grounded states read two cells 6 pixels below footY. Over slope tile 8 or 13, velY
        // follows velX. Otherwise the hero snaps to the nearest tile boundary: with 16-pixel
        // tiles, pixel Y 37 becomes (37 + 8) / 16 * 16 = 32.
        if (state == 0 || state == 2 || state == 13) {
            getHitbox(1, Actor.rectA);
            byte[] probe = TileMap.getTileColumn(posX + velX, footY + 1536, 1);
            if (probe[0] == 1) {
                if (probe[1] == 8) {
                    velY = -velX;
                    return;
                } else if (probe[1] == 13) {
                    velY = velX;
                    return;
                } else {
                    posY = ((posY >> 8) + TileMap.tileHeight / 2) / TileMap.tileHeight * TileMap.tileHeight << 8;
                    if (state == 13 && velY > 0) setAction(4);
                    velY = 0;
                    return;
                }
            } else if (probe[0] == 0 || probe[0] == 4) {
                if (state != 8) {
                    int tile = TileMap.getTileAtPixel(posX + (footOffsets[getFacing() == -1 ? 2 : 0] << 8), velY > 0 ? probeY : footY);
                    if (tile == 0 || tile == 4) {
                        if (state == 13) {
                            setAction(9);
                            return;
                        }
                        changeState(6);
                    }
                    return;
                }
                changeState(8);
                return;
            } else if (probe[0] == 8) {
                velY = -velX;
                return;
            } else if (probe[0] == 13) {
                velY = velX;
                return;
            }
        } else if (velY < 0) {
            getHitbox(1, Actor.rectA);
            int ceilY = this.posY + (Actor.rectA[1] << 8) + velY;
            int cell = (probeX1 >> 8) / TileMap.tileWidth;
            int step = 1;
            do {
                int cellY = ((ceilY >> 8) + 1) / TileMap.tileHeight;
                // A solid block stops the rise. The hero is pushed down to sit under that block
                // only when the block above it, or the one ahead in the facing direction, is solid
                // too.
                if (TileMap.getBlock(cell, cellY) == 1) {
                    velY = 0;
                    if (TileMap.getBlock(cell, cellY - 1) == 1) {
                        posY = ((cellY + 1) * TileMap.tileHeight - Actor.rectA[1]) << 8;
                    } else if (TileMap.getBlock(cell + getFacing(), cellY) == 1) {
                        posY = ((cellY + 1) * TileMap.tileHeight - Actor.rectA[1]) << 8;
                    }
                    return;
                }
                step++;
                ceilY -= TileMap.tileHeight << 7;
            } while (step * TileMap.tileHeight / 2 < Math.abs(velY >> 8));
        } else if (velY > 0) {
            getHitbox(1, Actor.rectA);
            if (velX == 0) probeX1 = posX;
            int scanY = posY;
            do {
                scanY += TileMap.tileHeight << 7;
                int tileHit = TileMap.getTileAtPixel(probeX1, scanY);
                if ((pendingFlags & 0x10000000) != 0 && scanY >= ActorManager.viewBounds[3] << 8) {
                    invulnerableTicks = 0;
                    takeDamage(null, health);
                    return;
                }
                if (Actor.isFloorTile(tileHit) || tileHit == 2) {
                    landAt(scanY, tileHit);
                    return;
                }
                if (tileHit == 4) {
                    invulnerableTicks = 0;
                    takeDamage(null, health);
                }
            } while (scanY < posY + velY);
        }

    }

    private void landAt(int newY, int tile) {
        // The pending horizontal move is applied once, and then both speeds are zeroed.
        jumpVelocity = 0;
        velY = 0;
        posX += velX;
        velX = 0;
        // The landing Y snaps down to its tile's top; for example, pixel 45 with 16-pixel tiles
        // gives 32. On a slope it then moves down by the tile height minus the slope height at the
        // hero's X within the tile.
        posY = (newY >> 8) / TileMap.tileHeight * TileMap.tileHeight << 8;
        if (Entity.slopeType(tile) != 0) {
            posY += (TileMap.tileHeight - Entity.slopeHeight((posX >> 8) % TileMap.tileWidth, tile)) << 8;
        }
        // A living hero stands: it goes idle, or during a dash takes action 4 with flag group
        // 0x44000000 back on, and landed is cleared. A dead hero enters state 11.
        if (health > 0) {
            if (state == 13) {
                setFlag(0x44000000);
                setAction(4);
            } else {
                changeState(0);
            }
            landed = false;
        } else {
            changeState(11);
        }
    }
}
