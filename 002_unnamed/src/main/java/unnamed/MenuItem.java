/*
 * Holds a menu entry's text, an int type and an enabled flag; the short constructor takes its text
 * from the string table with type 0.
 */
package unnamed;

public final class MenuItem {

    public String text;

    public int type;

    public boolean enabled = true;

    public MenuItem(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public MenuItem(short textId) {
        this(Texts.get(textId), 0);
    }

    public MenuItem(String text) {
        this(text, 0);
    }

    public void setText(String text) {
        this.text = text;
    }
}
