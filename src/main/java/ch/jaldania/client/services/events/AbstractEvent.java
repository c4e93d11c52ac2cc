package ch.jaldania.client.services.events;

import ch.jaldania.client.services.i18n.Translations;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Something the daemon does for a while on behalf of the logged-in user. Its result completes when
 * it ends.
 */
public abstract class AbstractEvent<T> {

    private final CompletableFuture<T> result = new CompletableFuture<>();

    /**
     * Called last in the subclass constructor, so the event is only seen once it is fully built. It
     * stays in events until its result completes, normally or not.
     */
    protected final void postConstruct(Events events) {
        events.add(this);
        result.whenComplete((value, exception) -> events.remove(this));
    }

    public CompletableFuture<T> getResult() {
        return result;
    }

    public abstract String getDescription(Translations translations);

    public abstract Optional<Long> getFriend();

    public abstract Optional<UUID> getBackupConfiguration();
}
