package unnamed;

/** Takes the arrow keys as actions: 1 up, 2 left, 3 down, 4 right. */
public interface KeyActionHandler {

    boolean onKeyAction(int action);
}
