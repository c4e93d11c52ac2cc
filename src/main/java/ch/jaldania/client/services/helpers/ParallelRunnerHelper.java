package ch.jaldania.client.services.helpers;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public class ParallelRunnerHelper {

    private static final ExecutorService executor = ThreadPoolHelper.newVirtualThreadExecutor("parallel-runner");

    /**
     * Runs both suppliers in parallel and returns the result (or throws the exception) of the first
     * to finish. The other one keeps running until it finishes by itself.
     */
    public static <T> T getFirstCompleting(Supplier<T> first, Supplier<T> second) {
        try {
            return CompletionStageHelper.waitForFirst(
                    CrowCompletableFuture.supplyOn(executor, first),
                    CrowCompletableFuture.supplyOn(executor, second)).join();
        } catch (CompletionException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : e;
        }
    }
}
