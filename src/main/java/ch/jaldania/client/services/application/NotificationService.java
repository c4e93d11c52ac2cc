package ch.jaldania.client.services.application;

import ch.jaldania.client.services.i18n.Translations;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the user what happened. The desktop notification belongs to the host program, so the daemon
 * writes the translated text to its log.
 */
@ApplicationScoped
public class NotificationService {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Translations translations;

    @Inject
    public NotificationService(Translations translations) {
        this.translations = translations;
    }

    public void showInfoNotification(String key, Object... args) {
        logger.info("Notification: {}", translations.get(key, args));
    }

    public void showErrorNotification(String key, Object... args) {
        logger.error("Notification: {}", translations.get(key, args));
    }
}
