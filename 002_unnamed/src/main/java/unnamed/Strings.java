package unnamed;

/**
 * The program's string table. Its texts are not part of the source, so every entry shows as '#'
 * and its number.
 */
public class Strings {

    public static String text(int id) {
        return "#" + id;
    }

    /** The text with the first token replaced by value. */
    public static String format(int id, String token, String value) {
        String text = text(id);
        int at = text.indexOf(token);
        if (at < 0) {
            return text;
        }
        return text.substring(0, at) + value + text.substring(at + token.length());
    }
}
