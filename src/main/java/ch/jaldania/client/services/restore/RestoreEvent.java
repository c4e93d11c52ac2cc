package ch.jaldania.client.services.restore;

import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.events.progress.EventProgress;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.restore.data.RestoreTask;
import ch.jaldania.common.models.user.UserInfo;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores one backup item (and, for a folder, all it holds) from a friend. It starts as soon as
 * it is built.
 */
public class RestoreEvent extends AbstractEvent<Void> {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final String name;
    private final UserInfo friend;
    private final RestoreTask restoreTask;
    private final EventProgress eventProgress;

    public RestoreEvent(String name, UserInfo friend, RestoreTask restoreTask, Events events, EventProgress eventProgress) {
        this.name = name;
        this.friend = friend;
        this.restoreTask = restoreTask;
        this.eventProgress = eventProgress;
        postConstruct(events);
        Thread.ofVirtual().name("restore").start(this::run);
    }

    private void run() {
        try {
            restoreTask.restore();
            getResult().complete(null);
        } catch (IOException | RuntimeException e) {
            logger.error("Could not restore " + name + " from " + friend, e);
            getResult().completeExceptionally(e);
        }
    }

    @Override
    public String getDescription(Translations translations) {
        return translations.get("eventRestore", name, friend.mail());
    }

    @Override
    public Optional<Long> getFriend() {
        return Optional.of(friend.id());
    }

    @Override
    public Optional<UUID> getBackupConfiguration() {
        return Optional.empty();
    }
}
