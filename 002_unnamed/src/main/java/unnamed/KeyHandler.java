package unnamed;

/** Takes the moves a KeyRepeater repeats. */
public interface KeyHandler {

    /** -1 stops the repeat. */
    int moveByKey(int code);

    /** -1 when not handled. */
    int onBack();
}
