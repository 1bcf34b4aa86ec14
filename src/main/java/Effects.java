/**
 * Shots and effects: shells without a record, taken from the free list.
 */
public final class Effects {

    public static final int SHOT_TYPE = 4;
    public static final int EFFECT_TYPE = 41;
    /** The strike's burst in the effect animation. */
    public static final int BURST_ACTION = 26;

    /** Sends a shot from its definition (EffectData.frames); x, y in map pixels. */
    public static Actor spawn(short[] def, int x, int y, boolean facingLeft, boolean fromPlayer) {
        // -1: a shell without a record. Returns null when the pool is empty, and nothing is fired.
        Actor shot = ActorManager.activateActor(-1, false);
        if (shot == null) {
            return null;
        }
        setUp(shot, SHOT_TYPE, def[0], x, y, facingLeft);
        shot.kind = Actor.SHOT;
        // Facing mirrors only the x speed.
        shot.velX = facingLeft ? -def[1] : def[1];
        shot.velY = def[2];
        shot.damage = def[3];
        shot.fromPlayer = fromPlayer;
        return shot;
    }

    /** The special strike's burst as it lands, at the hero's feet. */
    public static void trigger() {
        Actor burst = ActorManager.activateActor(-1, false);
        if (burst == null) {
            return;
        }
        Hero hero = ActorManager.player;
        // Placed at the hero's pixel position.
        setUp(burst, EFFECT_TYPE, BURST_ACTION, hero.posX >> 8, hero.posY >> 8, false);
        burst.kind = Actor.EFFECT;
        // animFlags 0 drops the loop bit, so the burst plays once and updateShot removes it at the
        // end flag.
        burst.animFlags = 0;
    }

    private static void setUp(Actor a, int type, int action, int x, int y, boolean facingLeft) {
        a.type = type;
        a.animId = ActorManager.typeAnimations[type];
        a.drawOrder = ActorManager.typeDrawOrders[type];
        // 0x08 visible; 0x01 facing left.
        a.flagsWord = facingLeft ? 0x09 : 0x08;
        a.animFlags = 0x04000000;
        a.action = action;
        a.frame = 0;
        a.posX = x << 8;
        a.posY = y << 8;
        a.velX = 0;
        a.velY = 0;
        a.accelX = 0;
        // Health 0 keeps touchPlayer from hurting with these shells.
        a.health = 0;
        a.damage = 0;
    }
}
