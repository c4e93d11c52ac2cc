package ch.jaldania.client.services.helpers;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class CompletionStageHelper {

    /**
     * Completes when every stage has completed, with their results in order; exceptionally as soon
     * as one stage fails.
     */
    public static <T> CrowCompletableFuture<List<T>> join(List<? extends CompletionStage<? extends T>> stages) {
        CompletableFuture<?>[] futures = stages.stream().map(CompletionStage::toCompletableFuture).toArray(CompletableFuture[]::new);
        CrowCompletableFuture<List<T>> all = new CrowCompletableFuture<>();
        CompletableFuture.allOf(futures).whenComplete((ignored, exception) -> {
            if (exception != null) {
                all.completeExceptionally(exception);
            } else {
                all.complete(stages.stream().<T>map(stage -> stage.toCompletableFuture().join()).toList());
            }
        });
        return all;
    }

    /**
     * Completes like whichever stage completes first. Neither stage is cancelled: they may be shared
     * with other waiters (as WhenChanged's promises are).
     */
    public static <T> CrowCompletableFuture<T> waitForFirst(CompletionStage<? extends T> first, CompletionStage<? extends T> second) {
        CrowCompletableFuture<T> firstDone = new CrowCompletableFuture<>();
        completeWith(first, firstDone);
        completeWith(second, firstDone);
        return firstDone;
    }

    private static <T> void completeWith(CompletionStage<? extends T> stage, CompletableFuture<T> target) {
        stage.whenComplete((value, exception) -> {
            if (exception != null) {
                target.completeExceptionally(exception);
            } else {
                target.complete(value);
            }
        });
    }
}
