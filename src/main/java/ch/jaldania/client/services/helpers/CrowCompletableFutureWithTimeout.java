package ch.jaldania.client.services.helpers;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Completes normally, with the supplier's value, once the timeout has passed (unless completed
 * before). The supplier and the stages depending on it run on a virtual thread, not on the JDK's
 * single delay thread, so they may block.
 */
public class CrowCompletableFutureWithTimeout<T> extends CrowCompletableFuture<T> {

    private static final Executor executor = ThreadPoolHelper.newVirtualThreadExecutor("completable-future-timeout");

    public CrowCompletableFutureWithTimeout(Duration timeout, Supplier<T> valueOnTimeout) {
        completeAsync(valueOnTimeout, CompletableFuture.delayedExecutor(timeout.toNanos(), TimeUnit.NANOSECONDS, executor));
    }
}
