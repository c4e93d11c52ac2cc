package ch.jaldania.client.services.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.jaldania.client.services.config.autostart.AutostartStrategy;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.SupportedLanguage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrowConfigurationServiceTest {
    private static final AutostartStrategy noAutostart = new AutostartStrategy() {
        public void add() {
        }

        public void remove() {
        }

        public boolean isImplementedOnPlatform() {
            return false;
        }
    };
    @TempDir
    Path folder;
    JaldaNiaPaths paths;

    @BeforeEach
    void paths() {
        System.setProperty("jaldania.folder", folder.toString());
        paths = new JaldaNiaPaths();
    }

    @Test
    void storedSettingsAreReadBackAfterARestart() throws Exception {
        var before = new CrowConfigurationService(noAutostart, paths);
        before.storeLanguage(SupportedLanguage.de);
        before.storeDarkMode(true);
        before.setBackupsPath(folder.resolve("backups"));

        var after = new CrowConfigurationService(noAutostart, paths);
        assertEquals(SupportedLanguage.de, after.getLanguage());
        assertTrue(after.isDarkMode());
        assertEquals(folder.resolve("backups"), after.getBackupsPath(paths));
    }

    @Test
    void anUnreadableFileGivesTheDefaults() throws Exception {
        Files.writeString(paths.getConfigFile(), "{not json");

        var service = new CrowConfigurationService(noAutostart, paths);
        assertEquals(SupportedLanguage.en, service.getLanguage());
        assertFalse(service.isDarkMode());
        assertTrue(service.getUserConfig().isEmpty());
    }
}
