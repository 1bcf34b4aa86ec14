/*
 * Checks the collision and actor rules under platform play: slope heights, one-way platforms,
 * walls, actors that come with the view, hit results, invulnerability and game over. Each test
 * starts in play through ensurePlay and moves the hero with placeHero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules under platform play: landing, slopes, platforms, walls, activation, hits, game over. */
public class PlayRulesTest {

    @Before
    public void inPlay() throws Exception {
        GameDriver.ensurePlay();
    }

    @Test
    public void landsOnSlopesAtTheirHeightAndWalksUpThem() throws Exception {
        Hero hero = ActorManager.player;
        // The landing row is the bottom of tile row 19 less the slope's height 8 pixels into the
        // tile; walking right climbs to the flat top of row 19, pixel 304.
        GameDriver.placeHero(36 * 16 + 8, 280);
        GameDriver.waitStanding();
        assertEquals(19 * 16 + 16 - Entity.slopeHeight(8, 8), hero.posY >> 8);
        GameDriver.hold(GameDriver.RIGHT, 600);
        GameDriver.waitStanding();
        assertEquals(19 * 16, hero.posY >> 8);
    }

    @Test
    public void platformsHoldAndDownFireDropsThrough() throws Exception {
        Hero hero = ActorManager.player;
        // At column 30 the hero stands on the platform at pixel 288, row 18; fire pressed while
        // DOWN is held drops it through to the floor at 320.
        GameDriver.placeHero(30 * 16, 260);
        GameDriver.waitStanding();
        assertEquals(18 * 16, hero.posY >> 8);
        hero.posX = 30 * 16 << 8;
        GameDriver.canvas.keyPressed(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.canvas.keyReleased(GameDriver.DOWN);
        GameDriver.waitStanding();
        assertEquals(20 * 16, hero.posY >> 8);
    }

    @Test
    public void wallsStopWalking() throws Exception {
        // Starting at column 47 and holding RIGHT for 1.2 s, the hero must stay left of pixel 800,
        // column 50.
        GameDriver.placeHero(47 * 16, 300);
        GameDriver.waitStanding();
        GameDriver.hold(GameDriver.RIGHT, 1200);
        assertTrue((ActorManager.player.posX >> 8) < 50 * 16);
    }

    @Test
    public void actorsComeWithTheViewAndKilledOnesStayGone() throws Exception {
        GameDriver.placeHero(86 * 16, 300);
        GameDriver.waitStanding();
        // Record 6 is the walker of column 88, in view; record 2 (column 21) is far behind.
        assertTrue(ActorManager.actorLinks[6] >= 0);
        assertEquals(-1, ActorManager.actorLinks[2]);
        // A killed record marked to return (0x10) loses its killed bit (0x02) while out of view.
        int word = ActorManager.dataOffsets[2] + 2;
        // Word 2 of record 2's data holds these bits, and the saved value is written back after
        // the check.
        short saved = ActorManager.actorData[word];
        ActorManager.actorData[word] |= 0x12;
        Thread.sleep(300);
        assertEquals(0x10, ActorManager.actorData[word] & 0x12);
        ActorManager.actorData[word] = saved;
        Actor walker = ActorManager.actors[ActorManager.actorLinks[6]];
        // At health 2, a hit of 1 leaves it alive with hitResult 1; the second hit kills it, gives
        // hitResult -1 and 100 points, and further damage returns false.
        walker.health = 2;
        walker.interact(ActorManager.player, 1, false);
        assertEquals(1, Actor.hitResult);
        int score = ActorManager.stageResults[1];
        walker.interact(ActorManager.player, 1, false);
        assertEquals(-1, Actor.hitResult);
        assertEquals(score + 100, ActorManager.stageResults[1]);
        assertFalse(walker.takeDamage(ActorManager.player, 1));
        Thread.sleep(500);
        assertEquals(-1, ActorManager.actorLinks[6]);
    }

    @Test
    public void anInvulnerableHeroIsNotHurtAndZeroHealthEndsInGameOver() throws Exception {
        Hero hero = ActorManager.player;
        // While invulnerableTicks is positive, takeDamage returns false and health stays at 50;
        // with no lives left, a fatal hit leads to state 12, and the right soft key goes back to
        // the menu.
        Hero.invulnerableTicks = 10;
        assertFalse(hero.takeDamage(null, 10));
        assertEquals(50, hero.health);
        ActorManager.lives = 0;
        Hero.invulnerableTicks = 0;
        hero.takeDamage(null, 50);
        GameDriver.waitForState(12, 10000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, GameCanvas.state);
    }
}
