/*
 * Holds the daemon's settings as fields that Jackson reads and writes directly. The getters wrap
 * the nullable fields in Optional and turn the stored path string back into a Path. Defaults come
 * from the field initializers: English, dark mode off, and a BackupConfig with three ignored file
 * names.
 */
package ch.jaldania.client.viewmodels.config;

import ch.jaldania.common.models.user.SupportedLanguage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of the daemon with the user part of type T: {@link UserConfig} in the stored config,
 * {@link UserConfigSecurePart} where no secret may be shown. Only the fields are mapped to JSON.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class CrowConfigMaybeSecure<T> {
    /**
     * Null until a user is set; getUser then returns an empty Optional.
     */
    @JsonProperty
    @Nullable
    protected T user;
    /**
     * Kept as a string so the JSON holds plain text; getBackupPath parses it again.
     */
    @JsonProperty
    @Nullable
    protected String backupPath;
    @JsonProperty
    @Nullable
    protected String gui;
    @JsonProperty
    protected boolean userWantsAutostart;
    @JsonProperty
    protected boolean everLoggedIn;
    @JsonProperty
    protected SupportedLanguage language = SupportedLanguage.en;
    @JsonProperty
    protected boolean darkMode;
    @JsonProperty
    protected BackupConfig backupConfig = new BackupConfig();

    public Optional<T> getUser() {
        return Optional.ofNullable(user);
    }

    public Optional<Path> getBackupPath() {
        // Paths.get throws InvalidPathException for a string this platform cannot parse as a path.
        return Optional.ofNullable(backupPath).map(Paths::get);
    }

    public Optional<String> getGui() {
        return Optional.ofNullable(gui);
    }

    public boolean isUserWantsAutostart() {
        return userWantsAutostart;
    }

    public boolean isEverLoggedIn() {
        return everLoggedIn;
    }

    public SupportedLanguage getLanguage() {
        return language;
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    public BackupConfig getBackupConfig() {
        // Returns the held object itself, so changes made through it are kept in this config.
        return backupConfig;
    }

    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE)
    public static class BackupConfig {
        /**
         * Names of files that no backup takes along.
         */
        @JsonProperty
        private List<String> ignoredFiles = List.of(".DS_Store", "Thumbs.db", "desktop.ini");

        /**
         * The default list comes from List.of and cannot be changed; adding to it throws
         * UnsupportedOperationException.
         */
        public List<String> getIgnoredFiles() {
            return ignoredFiles;
        }
    }
}
