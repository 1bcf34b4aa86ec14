/*
 * Holds the system fonts the game draws text with, and a line step derived from the medium font.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {

    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * The medium font's height plus two pixels, so stacked lines keep a gap.
     */
    public static final int lineHeight = mediumFont.getHeight() + 2;
}
