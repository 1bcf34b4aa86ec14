/*
 * Checks platform play on stage 0: walking, turning, jumping, automatic fire, the weapon key,
 * kills and contact damage, pit and spike deaths, respawning and the pause menu. Before each test,
 * ensurePlay brings the game into play, starting a new game if needed, and sets health to 50. The
 * tests therefore share one running stage, and most of them wait until the hero stands again
 * before they end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 10 to 14: platform play, shooting, enemies, death, pause. */
public class PlatformTest {

    @Before
    public void inPlay() throws Exception {
        GameDriver.ensurePlay();
    }

    /**
     * Walks the active list from activeHead through nextIndex until a negative index, counting the
     * actors of kind SHOT.
     */
    private static int shots() {
        int n = 0;
        for (int u = ActorManager.activeHead; u >= 0; u = ActorManager.nextIndex[u]) {
            if (ActorManager.actors[u].kind == Actor.SHOT) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void heroDropsInWalksTurnsAndJumps() throws Exception {
        Hero hero = ActorManager.player;
        // Positions are 8.8 fixed point, so >> 8 gives pixels; the hero starts standing at pixel
        // row 320.
        assertEquals(320, hero.posY >> 8);
        int x = hero.posX;
        GameDriver.hold(GameDriver.RIGHT, 500);
        assertTrue(hero.posX > x);
        // Flag 0x80000001 follows the facing: it is clear after walking right and set after
        // walking left.
        assertFalse(hero.testFlag(0x80000001));
        int camera = ActorManager.cameraX;
        GameDriver.hold(GameDriver.LEFT, 500);
        assertTrue(hero.testFlag(0x80000001));
        assertTrue(ActorManager.cameraX >= camera);
        // Held at the view's left edge, the hero can still walk back right.
        GameDriver.hold(GameDriver.LEFT, 1500);
        // A long walk left leaves the hero 10 pixels to the right of the camera's left edge.
        assertEquals(ActorManager.cameraX + 10, hero.posX >> 8);
        x = hero.posX;
        GameDriver.hold(GameDriver.RIGHT, 500);
        assertTrue(hero.posX > x);
        // Fire jumps: just after the press the hero is above row 320, and once it stands again it
        // is back on that row.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(hero.posY >> 8 < 320);
        GameDriver.waitStanding();
        assertEquals(320, hero.posY >> 8);
    }

    @Test
    public void heroFiresByItselfAndTheWeaponKeyChangesTheShots() throws Exception {
        // Enables all four weapon slots so the weapon key has other weapons to switch to.
        ActorManager.slotFlags = new byte[] { 1, 1, 1, 1 };
        Thread.sleep(600);
        assertTrue(shots() > 0);
        int weapon = ActorManager.weapon;
        GameDriver.press('#');
        assertNotEquals(weapon, ActorManager.weapon);
        GameDriver.press('0');
        assertTrue(GameCanvas.shaking || ActorManager.player.state == 12);
        GameDriver.waitStanding();
    }

    @Test
    public void shotsKillEnemiesForPointsAndTouchingOneHurts() throws Exception {
        // The walker of column 21 comes towards the hero standing at 250, facing it.
        GameDriver.placeHero(250, 300);
        GameDriver.waitStanding();
        int score = ActorManager.stageResults[1];
        // The score rises only when the hero's automatic shots kill the walker; one kill is worth
        // exactly 100 and also adds a bonus.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean met() {
                return ActorManager.stageResults[1] > 0;
            }
        }, 15000);
        assertEquals(score + 100, ActorManager.stageResults[1]);
        assertTrue(GameCanvas.bonusCount > 0);

        // The standing enemy on the plateau, column 41: the hero is put on it.
        ActorManager.player.health = 50;
        // Clearing the invulnerability timer lets the touch count, and the hit then sets the timer
        // again.
        Hero.invulnerableTicks = 0;
        GameDriver.placeHero(41 * 16 + 8, 290);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean met() {
                return ActorManager.player.health < 50;
            }
        }, 5000);
        assertTrue(Hero.invulnerableTicks > 0);
    }

    @Test
    public void fallingIntoThePitCostsALifeAndTheWeaponSlot() throws Exception {
        // The hero holds weapon 2 when it dies, so the loss of slot 2 and the switch away from it
        // can be seen.
        ActorManager.slotFlags = new byte[] { 1, 1, 1, 1 };
        ActorManager.weapon = 2;
        final int lives = ActorManager.lives;
        // Dropped at column 57 below floor level, the hero falls into the pit; the lost life
        // refills health to 50 and starts invulnerability.
        GameDriver.placeHero(57 * 16, 330);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean met() {
                return ActorManager.lives < lives;
            }
        }, 10000);
        assertEquals(50, ActorManager.player.health);
        assertTrue(Hero.invulnerableTicks > 0);
        assertEquals(0, ActorManager.slotFlags[2]);
        assertNotEquals(2, ActorManager.weapon);
        GameDriver.waitStanding();
    }

    @Test
    public void aDeathWithNoFootholdInViewStillRespawns() throws Exception {
        // Keeps the real map so it can be put back once the lost life shows the respawn ran.
        byte[][] map = TileMap.tiles;
        ActorManager.lives = 5;
        Hero.invulnerableTicks = 0;
        // A map of air: the hero falls out of view and no column offers a foothold.
        TileMap.tiles = new byte[map.length][map[0].length];
        ActorManager.player.takeDamage(null, 50);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean met() {
                return ActorManager.lives < 5;
            }
        }, 10000);
        TileMap.tiles = map;
        GameDriver.waitStanding();
    }

    @Test
    public void spikesKillThroughDamage() throws Exception {
        final int lives = ActorManager.lives;
        // Placed over column 71, the hero lands on spikes; the death must come through damage,
        // with health 0 and state 8 or 11 before the life is taken.
        GameDriver.placeHero(71 * 16 + 8, 300);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean met() {
                return ActorManager.player.state == 8 || ActorManager.player.state == 11;
            }
        }, 5000);
        assertEquals(0, ActorManager.player.health);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean met() {
                return ActorManager.lives == lives - 1;
            }
        }, 10000);
        GameDriver.waitStanding();
    }

    @Test
    public void pauseKeyAndHidingOpenThePauseMenu() throws Exception {
        // Both the left soft key and * open the pause menu, state 7, and fire resumes play once
        // its window is ready.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(7, GameCanvas.state);
        GameDriver.waitWindow();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameCanvas.state);
        GameDriver.press('*');
        assertEquals(7, GameCanvas.state);
        GameDriver.waitWindow();
        GameDriver.press(GameDriver.FIRE);
        // Hiding and then showing the canvas during play pauses it as well, so the game is in
        // state 7 on return.
        GameDriver.canvas.hideNotify();
        GameDriver.canvas.showNotify();
        assertEquals(7, GameCanvas.state);
        GameDriver.waitWindow();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameCanvas.state);
    }
}
