package unnamed;

/** What a screen is built on. */
public interface Parent {
}
