/**
 * An actor of the alt stages: no tiles, free flight. Enemies fly by their record's speed, can be shot
 * and hurt the player on touch; shots and effects are shells of this class too.
 */
public class EffectActor extends Actor {

    public void update() {
        if (kind != RECORD) {
            updateShot();
            return;
        }
        // No tile checks: the record's speed moves the actor in postUpdate.
        updateAnimation();
        touchPlayer();
    }
}
