/**
 * An actor of the platform stages: tile physics and the state machine Hero builds on. States: 0
 * standing, 2 moving, 4 jumping, 6 falling, 8 dying, 11 dead, 12 special strike, 13 stage-clear run.
 * Other entities are enemies that stand or walk, shots and effects, and the triggers of the level.
 */
public class Entity extends Actor {

    /**
     * 8.8 values: run 4, jump 7, death hop 4 and fall limit 8 pixels a frame.
     */
    public static final int RUN_SPEED = 1024;
    public static final int JUMP_SPEED = 1792;
    public static final int DEATH_HOP = 1024;
    public static final int MAX_FALL = 2048;

    /** Feet x offsets: [0] the back foot facing right, [2] facing left. */
    public static int[] footOffsets = new int[] { -6, 0, 6 };

    public int state;
    public int nextState;
    public int ticks;
    public int stateTime;
    /** In 1/64 pixel a frame per frame. */
    public int gravity;
    /** The fall speed limit while above 0. */
    public int jumpVelocity;
    /** 1 descends at the limit speed from the start, 0 falls as usual. */
    public int startType;
    private int exitTicks;

    public void restore() {
        super.restore();
        state = 0;
        nextState = 0;
        ticks = 0;
        stateTime = 0;
        gravity = 30;
        jumpVelocity = 0;
        startType = 0;
        exitTicks = 0;
    }

    public void changeState(int newState) {
        state = newState;
        ticks = 0;
        stateTime = 0;
        // Jumping and dying start with an upward speed. Dying also stops sideways motion, and
        // standing clears the start mode.
        if (newState == 4) {
            velY = -JUMP_SPEED;
        } else if (newState == 8) {
            velY = -DEATH_HOP;
            velX = 0;
        } else if (newState == 0) {
            startType = 0;
        }
    }

    /** The facing: -1 left, 1 right. */
    public int getFacing() {
        return (flagsWord & 0x01) != 0 ? -1 : 1;
    }

    /** Turns the actor round. */
    public void turnAround() {
        flagsWord ^= 0x01;
    }

    /** Sets the actor on the floor beneath it. */
    public void dropToFloor() {
        // Scans down from the actor's row in its column. The first floor tile or tile 2 puts the
        // actor on that row's top edge. With none found, nothing changes.
        int col = (posX >> 8) / TileMap.tileWidth;
        for (int row = (posY >> 8) / TileMap.tileHeight; row < TileMap.rows; row++) {
            int tile = TileMap.getTile(col, row);
            if (isFloorTile(tile) || tile == 2) {
                posY = row * TileMap.tileHeight << 8;
                velY = 0;
                return;
            }
        }
    }

    public void setMode(int mode) {
        startType = mode;
    }

    /**
     * Ground states take the run speed of the running actions (4 to 6) unless keepSpeed; air states
     * fall with gravity, limited by jumpVelocity.
     */
    public void updateMotion(boolean keepSpeed, boolean fall) {
        boolean air = state == 4 || state == 6 || state == 8 || state == 13 && action == 9;
        if (!keepSpeed && !air && state != 11) {
            // Only the running actions 4 to 6 move the actor on the ground; other actions stop it,
            // and accelX is added after.
            velX = action >= 4 && action <= 6 ? getFacing() * RUN_SPEED : 0;
        }
        velX += accelX;
        if (fall && air) {
            int limit = jumpVelocity > 0 ? jumpVelocity : MAX_FALL;
            // gravity << 2 is in 1/256 pixel. The default 30 adds 120 a frame, so from rest the
            // fall reaches 2048 on the eighteenth frame. Start mode 1 falls at the limit at once.
            velY = startType == 1 ? limit : Math.min(velY + (gravity << 2), limit);
        }
    }

    /** 1 for the slope rising to the right (8), -1 for the one rising to the left (13), else 0. */
    public static int slopeType(int tile) {
        return tile == 8 ? 1 : tile == 13 ? -1 : 0;
    }

    /** The height of the slope's surface at column x inside the tile. */
    public static int slopeHeight(int x, int tile) {
        // x runs 0..tileWidth-1. Tile 8 rises from 1 to tileWidth; tile 13 falls from tileWidth to
        // 1.
        return tile == 8 ? x + 1 : TileMap.tileWidth - x;
    }

    public void update() {
        if (kind != RECORD) {
            updateShot();
            return;
        }
        int flags = ActorManager.typeFlags[type];
        if ((flags & (EXIT | DIALOG | WARNING)) != 0) {
            updateTrigger(flags);
            return;
        }
        updateAnimation();
        // Walkers turn at walls and at the edge of their floor.
        if (velX != 0) {
            // Probes 8 pixels ahead of the next position: a wall 8 pixels above the point, the
            // floor 8 pixels below.
            int frontX = posX + velX + (getFacing() * 8 << 8);
            int wall = TileMap.getTileAtPixel(frontX, posY - (8 << 8));
            int floor = TileMap.getTileAtPixel(frontX, posY + (8 << 8));
            // Tile 2 counts as floor here, as in dropToFloor.
            if (wall == 1 || wall == 14 || !isFloorTile(floor) && floor != 2) {
                turnAround();
                velX = -velX;
            }
        }
        touchPlayer();
    }

    /** Exit, dialog and warning fire once, when the player enters their rect. */
    private void updateTrigger(int flags) {
        // Counts once a frame from the trigger on. The level is asked to change once, at 32.
        if (exitTicks > 0) {
            // The hero runs; the curtain closes; then the level changes.
            if (++exitTicks == 20) {
                GameCanvas.showVignette = true;
                GameCanvas.scrollDirection = -1;
            } else if (exitTicks == 32) {
                GameCanvas.levelChangePending = true;
            }
            return;
        }
        Hero hero = ActorManager.player;
        // Tested against the record's own activation rect. A dead hero triggers nothing.
        if (!ActorManager.rectsOverlap(ActorManager.getActorRect(linkedIndex, scratchRect), hero.getRect(1, rectA))
                || hero.health <= 0) {
            return;
        }
        // Marked gone, so the trigger does not fire again when its record comes back.
        int word = readConfig(2) | 0x02;
        if ((flags & EXIT) != 0) {
            Hero.dashRequested = true;
            exitTicks = 1;
            // Kept active while it counts down.
            word |= 0x04;
        } else if ((flags & DIALOG) != 0) {
            GameCanvas.textIndex = readConfig(0x400E);
            GameCanvas.textEnd = readConfig(0x400F);
            GameCanvas.changeState(14);
        } else {
            ActorManager.warningOn = true;
            ActorManager.warningTicks = readConfig(0x400E);
        }
        setState((short) 2, word);
        // An exit keeps its shell so the countdown runs. The others go in their next preUpdate.
        if ((flags & EXIT) == 0) {
            flagsWord |= 0x02;
        }
    }
}
