/*
 * Three shared fonts built when the class loads. standard and hint both ask for the small plain
 * proportional font, and title asks for the medium bold one.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {

    public static BitmapFont standard = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    public static BitmapFont title = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

    public static BitmapFont hint = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
}
