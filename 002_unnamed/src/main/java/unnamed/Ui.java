package unnamed;

public final class Ui {

    public static BitmapFont font = Fonts.standard;

    /** The cursor's step in pixels. */
    public static int moveStep = 4;

    public static String appName;
}
