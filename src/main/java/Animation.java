import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One animation of animation.bin: a sheet image and its actions, each a list of frames. A frame is
 * 14 shorts: the sheet region (x, y, width, height), where its top-left goes relative to the actor
 * (dx, dy), then two rectangles relative to the actor (left, top, right, bottom): 1 the body, 2 the
 * muzzle or strike.
 */
public final class Animation {

    // Reset by the stage loader and by ActorManager.clearLevel.
    public static int lastIndex = -1;
    public static int activeIndex = -1;

    public Image image;
    public byte[] frameCounts;
    public short[][][] frames;

    public void read(DataInputStream input) throws IOException {
        String path = input.readUTF();
        image = Image.createImage(path);
        // Counts are read as signed bytes.
        int actions = input.readByte();
        frameCounts = new byte[actions];
        frames = new short[actions][][];
        for (int a = 0; a < actions; a++) {
            frameCounts[a] = input.readByte();
            frames[a] = new short[frameCounts[a]][14];
            for (int f = 0; f < frameCounts[a]; f++) {
                for (int i = 0; i < 14; i++) {
                    // Each frame is read as 14 big-endian shorts, in the order given above.
                    frames[a][f][i] = input.readShort();
                }
            }
        }
    }

    public void release() {
        image = null;
        frames = null;
        frameCounts = null;
    }

    private short[] frame(int action, int frame) {
        // An unknown action, or one with no frames, falls back to action 0. A frame out of range
        // falls back to frame 0. So action 0 needs at least one frame.
        if (action < 0 || action >= frames.length || frames[action].length == 0) {
            action = 0;
        }
        short[][] list = frames[action];
        return list[frame < 0 || frame >= list.length ? 0 : frame];
    }

    /** Draws a frame with the actor's point at (x, y) on screen, mirrored when flip is set. */
    public void draw(Graphics g, int action, int frame, int x, int y, boolean flip) {
        short[] f = frame(action, frame);
        // Mirrored about x. Example: x 100, dx -4, width 16 draws 96..112 unflipped and 88..104
        // flipped.
        int drawX = flip ? x - f[4] - f[2] : x + f[4];
        // The clip is reset to the whole 240 by 320 screen before each draw.
        g.setClip(0, 0, 240, 320);
        g.drawRegion(image, f[0], f[1], f[2], f[3], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, drawX, y + f[5],
                Graphics.TOP | Graphics.LEFT);
    }

    /** A new copy of rectangle type (1 body, 2 muzzle) of the frame, relative to the actor. */
    public short[] getFrameRect(int type, int action, int frame) {
        short[] f = frame(action, frame);
        short[] rect = new short[4];
        // Type 1 copies words 6-9 (the body). Any other type copies words 10-13 (the muzzle).
        System.arraycopy(f, type == 1 ? 6 : 10, rect, 0, 4);
        return rect;
    }
}
