package unnamed;

/**
 * The string table under the name the guidance screen uses.
 */
public final class Texts extends Strings {

    public static String get(int id) {
        return text(id);
    }

    public static char[] getChars(int id) {
        return text(id).toCharArray();
    }
}
