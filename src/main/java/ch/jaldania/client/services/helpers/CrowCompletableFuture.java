/*
 * Creates futures that are completed at once or by a supplier run on a given executor. Because
 * newIncompleteFuture is overridden, stages chained onto them stay of this type.
 */
package ch.jaldania.client.services.helpers;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * A CompletableFuture whose dependent stages (thenApply, whenComplete, ...) are
 * CrowCompletableFutures as well.
 */
public class CrowCompletableFuture<T> extends CompletableFuture<T> {

    public static <U> CrowCompletableFuture<U> completedFuture(U value) {
        CrowCompletableFuture<U> future = new CrowCompletableFuture<>();
        future.complete(value);
        return future;
    }

    public static CrowCompletableFuture<Void> runAsync(Runnable runnable, Executor executor) {
        return runOn(executor, runnable);
    }

    public static CrowCompletableFuture<Void> runOn(Executor executor, Runnable runnable) {
        // The runnable is wrapped as a supplier that returns null, so the Void future completes
        // normally with null once the runnable has run.
        return supplyOn(executor, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * An exception thrown by the supplier completes the future exceptionally.
     */
    public static <U> CrowCompletableFuture<U> supplyOn(Executor executor, Supplier<U> supplier) {
        CrowCompletableFuture<U> future = new CrowCompletableFuture<>();
        // completeAsync submits the supplier and returns at once, so callers get the future before
        // it holds a value.
        future.completeAsync(supplier, executor);
        return future;
    }

    @Override
    public <U> CrowCompletableFuture<U> newIncompleteFuture() {
        return new CrowCompletableFuture<>();
    }
}
