/*
 * Holds the daemon's stored settings in changeable form. The setters change the inherited fields,
 * and makeSecure copies them into a CrowConfigMaybeSecure whose user part is the secure one. The
 * defaults are the field initializers of the base class, which both constructors keep.
 */
package ch.jaldania.client.viewmodels.config;

import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.services.Constants;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/**
 * The stored settings of the daemon (see CrowConfigurationService), the user part with its secrets.
 */
public class CrowConfig extends CrowConfigMaybeSecure<UserConfig> {

    /**
     * The defaults.
     */
    public CrowConfig(Void ignored) {
    }

    /**
     * For JSON: starts from the defaults, so a property missing in the file keeps its default.
     */
    @Deprecated
    public CrowConfig() {
        this(Constants.VOID);
    }

    /**
     * Each setting is copied by hand, so a new field must be added here too, or it is missing from
     * the secure copy. backupConfig is shared, not copied.
     */
    public CrowConfigMaybeSecure<UserConfigSecurePart> makeSecure() {
        CrowConfigMaybeSecure<UserConfigSecurePart> secure = new CrowConfigMaybeSecure<>();
        // A config without a user yields a secure copy without a user, instead of failing.
        secure.user = user == null ? null : user.toSecurePart();
        secure.backupPath = backupPath;
        secure.gui = gui;
        secure.userWantsAutostart = userWantsAutostart;
        secure.everLoggedIn = everLoggedIn;
        secure.language = language;
        secure.darkMode = darkMode;
        secure.backupConfig = backupConfig;
        return secure;
    }

    public void setUser(@Nullable UserConfig user) {
        this.user = user;
    }

    public void setBackupPath(Path backupPath) {
        this.backupPath = backupPath.toString();
    }

    public void setGui(@Nullable String gui) {
        this.gui = gui;
    }

    public void setUserWantsAutostart(boolean userWantsAutostart) {
        this.userWantsAutostart = userWantsAutostart;
    }

    /**
     * This only ever sets true; nothing here resets it.
     */
    public void setEverLoggedIn() {
        this.everLoggedIn = true;
    }

    public void setLanguage(SupportedLanguage language) {
        this.language = language;
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }
}
