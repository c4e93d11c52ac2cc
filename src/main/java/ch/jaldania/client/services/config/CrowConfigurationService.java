/*
 * Keeps one in-memory client configuration, loaded from the config file when the service is built
 * and falling back to a default when the file is missing or cannot be read or parsed. The getters
 * read that shared object. The store methods change it and, when the new value differs, serialize
 * the whole object back to the config file as JSON. Autostart registration follows two settings
 * together: the user's autostart wish and whether a user is present. It is reapplied on a
 * background thread once the application scope is initialized, and again whenever the user or the
 * wish changes.
 */
package ch.jaldania.client.services.config;

import ch.jaldania.client.services.config.autostart.AutostartStrategy;
import ch.jaldania.client.services.config.autostart.FailedToAddAutostart;
import ch.jaldania.client.viewmodels.config.CrowConfig;
import ch.jaldania.client.viewmodels.config.CrowConfigMaybeSecure;
import ch.jaldania.client.viewmodels.config.UserConfig;
import ch.jaldania.client.viewmodels.config.UserConfigSecurePart;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.services.Constants;
import ch.jaldania.common.services.JsonService;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to read, write and access the current configuration of the jaldania client.
 */
@ApplicationScoped
public class CrowConfigurationService {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final JaldaNiaPaths jaldaNiaPaths;
    private final AutostartStrategy autostartStrategy;
    /**
     * The single shared configuration object, changed in place by setters. Because storeConfig
     * always writes all of it, a value set without storing, such as the default backup path, is
     * saved by the next store of any setting.
     */
    private final CrowConfig config;

    private final JsonService jsonService;

    @Inject
    public CrowConfigurationService(
        final AutostartStrategy autostartStrategy,
        final JaldaNiaPaths jaldaNiaPaths
    ) {
        this.jaldaNiaPaths = jaldaNiaPaths;
        this.autostartStrategy = autostartStrategy;
        jsonService = JsonService.get();

        // A fallback default is only kept in memory; nothing is written to disk until some store
        // method calls storeConfig.
        config = this.readConfigFromFile(this.jaldaNiaPaths.getConfigFile()).orElseGet(CrowConfigurationService::createDefaultConfiguration);
    }

    /**
     * Is called as soon as the config service starts. It will reapply the autostart function.
     */
    public void onStart(@Priority(10) @Observes @Initialized(ApplicationScoped.class) final Object ignored) {
        // Runs on its own thread so that platform autostart calls do not delay the initialization
        // event; reapplyAutostart catches its own failures.
        new Thread(this::reapplyAutostart).start();
    }

    /**
     * Make autostart reflect the current state of configuration.
     */
    /*package*/ void reapplyAutostart() {
        // Unlike configureAutostart, this only adds an entry and never removes one.
        // RuntimeException is caught as well because nothing on this thread would otherwise handle
        // it.
        if (autostartStrategy.isImplementedOnPlatform() && config.isUserWantsAutostart() && config.getUser().isPresent()) {
            try {
                autostartStrategy.add();
            } catch (final FailedToAddAutostart | RuntimeException e) {
                logger.error("Failed to reapply autostart: " + e.getMessage(), e);
            }
        }
    }

    private static CrowConfig createDefaultConfiguration() {
        return new CrowConfig(Constants.VOID);
    }

    @TestOnly
    public CrowConfig getConfig() {
        return config;
    }

    private Optional<CrowConfig> readConfigFromFile(final Path configFile) {
        if (configFile.toFile().exists()) {
            // Permissions are tightened before the read, so they apply even when parsing then
            // fails.
            JaldaNiaPaths.restrictToOwner(configFile);
            try {
                return parseConfig(Files.readAllBytes(configFile));
            } catch (final IOException | JsonService.DeserializationFailedException e) {
                // Either failure ends in Optional.empty, so the constructor uses the default
                // configuration.
                logger.warn("Unable to read config file, use default", e);
            }
        }
        return Optional.empty();
    }

    private Optional<CrowConfig> parseConfig(final byte[] config) {
        return jsonService.fromJson(config, CrowConfig.class);
    }

    /*package*/ void storeConfig() throws IOException {
        final byte[] configData = jsonService.asBytes(this.config);
        Files.write(jaldaNiaPaths.getConfigFile(), configData);
        // Permissions are restricted again after each write.
        JaldaNiaPaths.restrictToOwner(jaldaNiaPaths.getConfigFile());
    }

    /**
     * Retrieves the secure form of the configuration, filling in the default backup path if none is set.
     */
    public CrowConfigMaybeSecure<UserConfigSecurePart> getConfigSecurePart() {
        // The default backup path is set only in memory here and reaches the file with the next
        // storeConfig.
        if (config.getBackupPath().isEmpty()) {
            config.setBackupPath(jaldaNiaPaths.getJaldaNiaFolder().toAbsolutePath());
        }
        return config.makeSecure();
    }

    public Path getBackupsPath(final JaldaNiaPaths jaldaNiaPaths) {
        // Unlike getConfigSecurePart, this leaves the configuration unchanged and uses the folder
        // from the passed-in paths.
        return config.getBackupPath().orElseGet(() -> jaldaNiaPaths.getJaldaNiaFolder().toAbsolutePath());
    }

    public void setBackupsPath(final Path directoryBase) throws IOException {
        config.setBackupPath(directoryBase.toAbsolutePath());
        storeConfig();
    }

    public Optional<UserConfig> getUserConfig() {
        return config.getUser();
    }

    public void storeUserConfig(@Nullable final UserConfig newUserConfig) throws IOException {
        final var currentUserConfig = config.getUser().orElse(null);
        // Objects.equals handles null on either side: storing null when there is no user writes
        // nothing, while clearing an existing user writes the file and removes autostart.
        if (!Objects.equals(currentUserConfig, newUserConfig)) {
            config.setUser(newUserConfig);
            storeConfig();
            try {
                // The configuration is already saved, so an autostart failure is only logged.
                configureAutostart();
            } catch (final FailedToAddAutostart e) {
                logger.error("Failed to configure autostart: " + e.getMessage(), e);
            }
        }
    }

    public Optional<String> getGuiConfig() {
        return config.getGui();
    }

    public void storeGuiConfig(@Nullable final String newGuiConfig) throws IOException {
        final var currentGuiConfig = getGuiConfig();
        // When no GUI config is stored, this always writes, even if newGuiConfig is null.
        if (currentGuiConfig.isEmpty() || !currentGuiConfig.get().equals(newGuiConfig)) {
            config.setGui(newGuiConfig);
            storeConfig();
        }
    }

    public void storeAutostart(final boolean userWantsAutostart) throws IOException, FailedToAddAutostart {
        if (config.isUserWantsAutostart() != userWantsAutostart) {
            config.setUserWantsAutostart(userWantsAutostart);
            // Autostart is configured before saving. If it fails, the flag is reverted and nothing
            // is written, so the file keeps its old value.
            try {
                configureAutostart();
            } catch (final FailedToAddAutostart e) {
                // Restore the previous value if autostart could not be configured.
                config.setUserWantsAutostart(!userWantsAutostart);
                throw e;
            }
            storeConfig();
        }
    }

    public boolean isEverLoggedIn() {
        return config.isEverLoggedIn();
    }

    public void storeEverLoggedIn() throws IOException {
        // The flag is only ever set here, so the file is written only on the first login.
        if (!config.isEverLoggedIn()) {
            config.setEverLoggedIn();
            storeConfig();
        }
    }

    public SupportedLanguage getLanguage() {
        return config.getLanguage();
    }

    public void storeLanguage(final SupportedLanguage language) throws IOException {
        if (!config.getLanguage().equals(language)) {
            config.setLanguage(language);
            storeConfig();
        }
    }

    public boolean isDarkMode() {
        return config.isDarkMode();
    }

    public void storeDarkMode(final boolean darkMode) throws IOException {
        if (config.isDarkMode() != darkMode) {
            config.setDarkMode(darkMode);
            storeConfig();
        }
    }

    private void configureAutostart() throws FailedToAddAutostart {
        // On platforms without support this does nothing. Otherwise it adds an entry only when
        // both the wish and a user are present: for example, a wish of true with no user removes
        // the entry.
        if (autostartStrategy.isImplementedOnPlatform()) {
            if (config.isUserWantsAutostart() && config.getUser().isPresent()) {
                autostartStrategy.add();
            } else {
                autostartStrategy.remove();
            }
        }
    }

    public List<String> getIgnoredFiles() {
        // Returns the list held by the backup configuration, without building a new one here.
        return config.getBackupConfig().getIgnoredFiles();
    }
}
