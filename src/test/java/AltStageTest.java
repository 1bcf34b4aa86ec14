import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: the alt stage scrolls by itself, the plane steers and fires, enemies hurt, the end fades. */
public class AltStageTest {

    @Test
    public void scrollSteerFireTouchAndLeave() throws Exception {
        GameDriver.start();
        // The stage index is set before the menu item so that play begins on stage 1.
        GameCanvas.levelIndex = 1;
        GameDriver.menu(0);
        GameDriver.waitPlay();
        final AltPlayerActor plane = ActorManager.altPlayer;
        int camera = ActorManager.cameraX;
        int y = plane.posY;
        // The camera advances with no key for it, and UP lowers posY.
        GameDriver.hold(GameDriver.UP, 500);
        assertTrue(ActorManager.cameraX > camera);
        assertTrue(plane.posY < y);
        GameDriver.hold(GameDriver.UP, 3000);
        // After a long climb the plane is kept at least 16 px below the view's top bound.
        assertTrue(plane.posY >> 8 >= ActorManager.viewBounds[1] + 16);

        boolean forward = false;
        for (int u = ActorManager.activeHead; u >= 0; u = ActorManager.nextIndex[u]) {
            Actor a = ActorManager.actors[u];
            // A forward shot moves right only.
            forward |= a.kind == Actor.SHOT && a.velX > 0 && a.velY == 0;
        }
        assertTrue(forward);

        // An enemy flying into the plane hurts it.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean met() {
                for (int u = ActorManager.activeHead; u >= 0; u = ActorManager.nextIndex[u]) {
                    Actor a = ActorManager.actors[u];
                    if (a.kind == Actor.RECORD && a != plane && a.health > 0) {
                        // Each 20 ms poll puts the plane on a live enemy record, so a hit comes
                        // well before the timeout.
                        plane.posX = a.posX;
                        plane.posY = a.posY;
                    }
                }
                return plane.health < 50;
            }
        }, 15000);

        // At the map's end the plane leaves to the right, the screen fades and the stage ends.
        ActorManager.viewTargetX = TileMap.mapWidth - 100;
        GameDriver.waitForState(15, 15000);
        assertTrue(AltPlayerActor.leaving && AltPlayerActor.fading);
    }
}
