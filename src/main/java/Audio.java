import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The short sound, the stage clock and the play HUD.
 */
public final class Audio {

    /** A short tone, when the sound is on. */
    public static void play() {
        if (!GameCanvas.soundOn) {
            return;
        }
        try {
            // Note 72, 80 ms, volume 60. Errors are caught so that a phone without tones only
            // stays silent.
            Manager.playTone(72, 80, 60);
        } catch (Throwable e) {
            // A phone without a tone device stays silent.
        }
    }

    /** The stage clock, stageResults[2] in fifteenths of a second, counts down once a frame. */
    public static void update() {
        if (ActorManager.stageResults[2] > 0) {
            // The clock stops at 0. The HUD divides by 15 to show seconds.
            ActorManager.stageResults[2]--;
        }
    }

    /** The weapon slots: filled when enabled, framed in white when in use. */
    public static void drawIcons(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < ActorManager.slotFlags.length; i++) {
            int x = 90 + i * 18;
            // A slot counts as enabled only when its flag is exactly 1.
            g.setColor(ActorManager.slotFlags[i] == 1 ? 0xd0a020 : 0x404040);
            g.fillRect(x, 5, 14, 10);
            if (ActorManager.weapon == i) {
                g.setColor(0xffffff);
                g.drawRect(x - 1, 4, 15, 11);
            }
        }
    }

    /** The ui bar with the score, the lives and the clock in seconds. */
    public static void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (GameCanvas.uiImage != null) {
            // Anchored at the bottom-left of the 320-pixel screen.
            g.drawImage(GameCanvas.uiImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setFont(Fonts.mediumFont);
        g.setColor(0xffffff);
        int y = 320 - Fonts.mediumFont.getHeight();
        // The score shown is stageResults[3] plus the points of this level in stageResults[1].
        g.drawString("分 " + (ActorManager.stageResults[3] + ActorManager.stageResults[1]), 4, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("命 " + ActorManager.lives, 130, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("时 " + ActorManager.stageResults[2] / 15, 236, y, Graphics.TOP | Graphics.RIGHT);
    }
}
