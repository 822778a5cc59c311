package unnamed;

/**
 * A marker interface; it declares nothing.
 */
public interface TaskObserver {}
