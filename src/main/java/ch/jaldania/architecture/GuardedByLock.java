package ch.jaldania.architecture;

public enum GuardedByLock {
    /**
     * A lock object held in a field, named by {@link GuardedBy#lockObjectName()}.
     */
    EXPLICIT_OBJECT
}
