package ch.jaldania.architecture;

public enum NotThreadSafeReason {
    /**
     * Each instance is used by one thread only, e.g. created per request.
     */
    onlyUsedLocally
}
