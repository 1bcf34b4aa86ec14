import javax.microedition.lcdui.Graphics;

/**
 * The player of the alt stages: steers inside the scrolling view and fires forward. At the map's
 * end it leaves by the right side (leaving), the screen fades (fading) and the level changes.
 */
public class AltPlayerActor extends EffectActor {

    public static boolean fading;
    public static boolean leaving;

    public static final int SPEED = 4 << 8;

    private int invulnerableTicks;
    private int leaveTicks;
    private long lastShotTime;

    public void restore() {
        super.restore();
        velX = 0;
        velY = 0;
        invulnerableTicks = 0;
        leaveTicks = 0;
    }

    /** Places the player in the view, once the camera is set. */
    public void settle() {
        // + binds before <<, so this is (cameraX + 40) << 8: 40 pixels in from the view's left and
        // 160 down.
        posX = ActorManager.cameraX + 40 << 8;
        posY = ActorManager.cameraY + 160 << 8;
    }

    public void update() {
        if (invulnerableTicks > 0) {
            invulnerableTicks--;
        }
        updateAnimation();
        // The exit starts once the camera's left edge is within 241 pixels of the map's right end.
        if (!leaving && ActorManager.cameraX >= TileMap.mapWidth - 241) {
            leaving = true;
        }
        if (leaving) {
            velX = 6 << 8;
            velY = 0;
            // The fade starts once the player is 16 pixels past the view's right edge. The level
            // change is asked for once, on the twentieth frame after that.
            if ((posX >> 8) > ActorManager.viewBounds[2] + 16) {
                velX = 0;
                fading = true;
                if (++leaveTicks == 20) {
                    GameCanvas.levelChangePending = true;
                }
            }
            return;
        }
        // The view moves altOffset pixels a frame; the player moves with it and steers inside it.
        velX = ActorManager.altOffset << 8;
        velY = 0;
        if (InputHandler.isHeld(4 | 32 | 256)) {
            velX -= SPEED;
        }
        if (InputHandler.isHeld(8 | 64 | 512)) {
            velX += SPEED;
        }
        if (InputHandler.isHeld(1 | 32 | 64)) {
            velY -= SPEED;
        }
        if (InputHandler.isHeld(2 | 256 | 512)) {
            velY += SPEED;
        }
        // Margins: 16 pixels at the left, right and top, 8 at the bottom.
        velX = keepInside(posX, velX, ActorManager.viewBounds[0] + 16, ActorManager.viewBounds[2] - 16);
        velY = keepInside(posY, velY, ActorManager.viewBounds[1] + 16, ActorManager.viewBounds[3] - 8);
        // The fire delay per weapon is in milliseconds of real time, from words 20 and up. There
        // is no firing while opening.
        if (!ActorManager.opening && System.currentTimeMillis() - lastShotTime >= readConfig(0x4014 + ActorManager.weapon)) {
            getRect(2, rectA);
            // Fired from the muzzle rect's top-left in map pixels. Row weapon * 5 picks that
            // weapon's forward shot.
            Effects.spawn(EffectData.frames[EffectData.frameMap[readConfig(0x400F)][ActorManager.weapon * 5][0]],
                    rectA[0], rectA[1], false, true);
            lastShotTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns the speed that lands exactly on the limit. Example: pos 100 << 8, speed 4 << 8, max
     * 102 gives 2 << 8.
     */
    private static int keepInside(int pos, int speed, int min, int max) {
        int next = (pos + speed) >> 8;
        if (next < min) {
            return (min << 8) - pos;
        }
        if (next > max) {
            return (max << 8) - pos;
        }
        return speed;
    }

    public boolean canDeactivate() {
        return false;
    }

    /** A hit blinks the player; at no health a life goes, and with none left the game is over. */
    public boolean takeDamage(Actor attacker, int amount) {
        hitResult = 0;
        // Refused while blinking, while leaving or at no health.
        if (invulnerableTicks > 0 || leaving || health <= 0) {
            return false;
        }
        health -= amount;
        hitResult = 1;
        invulnerableTicks = 18;
        if (health <= 0) {
            hitResult = -1;
            if (ActorManager.lives > 0) {
                ActorManager.lives--;
                // A lost life refills health from word 14 and gives 40 frames of blinking.
                health = readConfig(0x400E);
                invulnerableTicks = 40;
            } else {
                health = 0;
                GameCanvas.changeState(12);
            }
        }
        return true;
    }

    public void paint(Graphics g) {
        // Blinks: drawn only on even counts.
        if (invulnerableTicks % 2 == 0) {
            super.paint(g);
        }
    }
}
