package unnamed;

/** A line of text with its anchor. */
public final class TextLabel extends TextLines {

    public final int anchor;

    public TextLabel(String text, int anchor) {
        setText(text);
        this.anchor = anchor;
    }
}
