package ch.jaldania.client.services.i18n;

import ch.jaldania.client.services.config.CrowConfigurationService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Texts for the user in the language of the configuration, from the bundle messages*.properties
 * beside this class. Texts are MessageFormat patterns: {0} is the first argument, and a single quote
 * is written twice.
 */
@ApplicationScoped
public class Translations {

    private static final String BUNDLE = "ch.jaldania.client.services.i18n.messages";

    private final CrowConfigurationService configurationService;

    @Inject
    public Translations(CrowConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public String get(String key, Object... args) {
        Locale locale = Locale.of(configurationService.getLanguage().name());
        // No fallback to the JVM's default locale: a missing language falls back to English.
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        return new MessageFormat(bundle.getString(key), locale).format(args);
    }
}
