package ch.jaldania.architecture;

/**
 * A plain object to synchronize on, so that a lock is recognizable as such.
 */
public final class LockObject {
}
