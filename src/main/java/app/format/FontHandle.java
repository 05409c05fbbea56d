package app.format;

import java.awt.Font;

/**
 * The device font of a Style. update() builds it again from the style's name, size (in twips),
 * bold and italic, so a handle follows the style it was made for.
 */
public class FontHandle {

    private final Style style;
    private Font font;

    public FontHandle(Style style) {
        this.style = style;
    }

    public final void update() {
        // Twips divided by 20 give points: size 240 gives a 12-point font.
        font = new Font(style.fontName, (style.bold ? Font.BOLD : 0) | (style.italic ? Font.ITALIC : 0), 1)
                .deriveFont(style.size / 20f);
    }
}
