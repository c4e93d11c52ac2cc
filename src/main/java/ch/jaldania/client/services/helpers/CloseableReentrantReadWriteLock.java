/*
 * Wraps a ReentrantReadWriteLock so that taking either lock returns an Unlocker whose close
 * releases that same lock, which fits a try-with-resources block.
 */
package ch.jaldania.client.services.helpers;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A ReentrantReadWriteLock to lock in a try-with-resources statement:
 * {@code try (var ignored = lock.openReadOnly()) { ... }}.
 */
public class CloseableReentrantReadWriteLock {

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public Unlocker openReadOnly() {
        lock.readLock().lock();
        // The lock is already held when this returns. close must run once, on the locking thread,
        // or ReentrantReadWriteLock throws IllegalMonitorStateException.
        return lock.readLock()::unlock;
    }

    public Unlocker openReadWrite() {
        lock.writeLock().lock();
        return lock.writeLock()::unlock;
    }

    @FunctionalInterface
    public interface Unlocker extends AutoCloseable {
        @Override
        void close();
    }
}
