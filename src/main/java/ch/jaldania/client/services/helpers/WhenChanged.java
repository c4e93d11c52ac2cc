/*
 * Caches one value per key from the recalculation function, wrapped in an Entry whose eTag is the
 * value's hashCode as a string. Callers poll with the eTag they last saw. getValueIfChanged
 * returns the current entry at once when it differs; otherwise it waits on a per-key future, and a
 * timeout branch supplies the current entry instead. valueChanged stores the new entry. If the
 * eTag differs, it runs the onChange observers for that key and then completes that key's future.
 * A completed future removes itself and installs a fresh one, so later callers wait for the next
 * change.
 */
package ch.jaldania.client.services.helpers;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.common.services.Constants;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class WhenChanged<K, V> {

    private final ConcurrentHashMap<K, Entry<V>> currentValues = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<K, CrowCompletableFuture<Entry<V>>> valuesWhenChanged = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<K, CopyOnWriteArrayList<Runnable>> changeObservers = new ConcurrentHashMap<>();
    private final Function<K, V> recalculationFunction;

    public WhenChanged(Function<K, V> recalculationFunction) {
        this.recalculationFunction = recalculationFunction;
    }

    public Optional<Entry<V>> getCurrentValueIfPresent(K key) {
        return Optional.ofNullable(this.currentValues.get(key));
    }

    public Entry<V> getCurrentValue(K key) {
        Entry<V> currentValue = this.currentValues.get(key);
        if (currentValue != null) return currentValue;
        // On first access the value is computed and passed through valueChanged. That call stores
        // it and notifies observers and any waiter.
        return valueChanged(key, this.recalculationFunction.apply(key));
    }

    private CompletionStage<Entry<V>> getValueIfChanged(K key, Optional<String> oldETag, Consumer<Throwable> onException) {
        // Without an eTag the caller has no value yet, so it gets the current one at once.
        if (oldETag.isEmpty()) return CrowCompletableFuture.completedFuture(getCurrentValue(key));
        // The future is fetched before the current value is read. A change landing between the two
        // steps then completes a future this caller already holds, instead of being missed.
        CompletionStage<Entry<V>> await = getCurrentPromise(key, onException);

        Entry<V> currentValue = getCurrentValue(key);
        // Equal eTags mean the caller already has the current value, so it waits for the next
        // change.
        if (currentValue.getETag().equals(oldETag.get())) {
            return await;
        }

        return CrowCompletableFuture.completedFuture(currentValue);
    }

    public CrowCompletableFuture<Entry<V>> getValueIfChanged(K key, Optional<String> oldETag, Consumer<Throwable> onException, Duration timeout) {
        CompletionStage<Entry<V>> awaitValueChange = getValueIfChanged(key, oldETag, onException);
        // When the timeout fires, this branch yields the current entry, which may carry the
        // caller's old eTag. The caller therefore gets an answer even without a change.
        CompletionStage<Entry<V>> awaitTimeout = new CrowCompletableFutureWithTimeout<>(timeout, () -> Constants.VOID)
                .thenApply(v -> getCurrentValue(key));
        return CompletionStageHelper.waitForFirst(awaitValueChange, awaitTimeout);
    }

    private CrowCompletableFuture<Entry<V>> getCurrentPromise(K key, Consumer<Throwable> onException) {
        // computeIfAbsent makes concurrent callers for one key share a single future. Only the
        // onException of the caller that created it is bound to it.
        return this.valuesWhenChanged.computeIfAbsent(key, absentKey -> this.createNewPromise(absentKey, onException));
    }

    private CrowCompletableFuture<Entry<V>> createNewPromise(K key, Consumer<Throwable> onException) {
        CrowCompletableFuture<Entry<V>> newAwait = new CrowCompletableFuture<>();
        // Runs on whichever thread completes the future. That thread removes the future, reports
        // any failure, and then creates the replacement with the same onException.
        newAwait.whenComplete((entry, throwable) -> {
            this.valuesWhenChanged.remove(key);
            handleException(throwable, onException);
            getCurrentPromise(key, onException);
        });
        return newAwait;
    }

    public void valueChanged(K key) {
        valueChanged(key, this.recalculationFunction.apply(key));
    }

    public Entry<V> valueChanged(K key, V newValue) {
        Entry<V> newEntry = new Entry<>(newValue);
        Entry<V> oldValue = this.currentValues.put(key, newEntry);
        // Equal hashCodes count as no change: observers and waiters are skipped and the old entry
        // is returned. The map still holds the new entry, because put has already replaced it.
        if (oldValue != null && newEntry.getETag().equals(oldValue.getETag())) {
            return oldValue;
        }

        CopyOnWriteArrayList<Runnable> currentChangeObservers = this.changeObservers.get(key);
        if (currentChangeObservers != null) {
            currentChangeObservers.forEach(Runnable::run);
        }

        CrowCompletableFuture<Entry<V>> await = this.valuesWhenChanged.get(key);
        if (await != null) {
            await.complete(newEntry);
        }
        return newEntry;
    }

    public void onChange(K key, Runnable action) {
        this.changeObservers.computeIfAbsent(key, absentKey -> new CopyOnWriteArrayList<>()).add(action);
    }

    private void handleException(@Nullable Throwable throwable, Consumer<Throwable> onException) {
        if (throwable != null) {
            onException.accept(throwable);
            //Prevent busy loop.
            try {
                // Waits 5 seconds on the completing thread before the replacement future is
                // created. Interruption cuts the wait short.
                Thread.sleep(5000);
            } catch (InterruptedException e) { /*Ignore.*/ }
        }
    }

    @Override
    public String toString() {
        return "WhenChanged{" + this.currentValues.size() + " currentValues, " + this.valuesWhenChanged.size() + " valuesWhenChanged}";
    }

    public static class Entry<T> {

        @ActualValueIsThreadSafe
        private final T value;
        private final String eTag;

        public Entry(T value) {
            this.value = value;
            // A value with hashCode 42 gets eTag "42". Two different values with equal hash codes
            // are therefore treated as unchanged. A null value fails here with a
            // NullPointerException.
            this.eTag = String.valueOf(value.hashCode());
        }

        public T getValue() {
            return this.value;
        }

        public String getETag() {
            return this.eTag;
        }

        @Override
        public String toString() {
            return "Entry{" + "value=" + this.value + ", eTag='" + this.eTag + '\'' + '}';
        }
    }

}
