package unnamed;

/**
 * The current language.
 */
public class Language {

    /**
     * Returns the two-letter code of the microedition.locale property in lower case, "en" when
     * there is none.
     */
    public static String current() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2) {
            return "en";
        }
        return locale.substring(0, 2).toLowerCase();
    }
}
