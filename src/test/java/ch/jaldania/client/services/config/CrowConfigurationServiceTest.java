/*
 * Checks that the configuration service writes its settings to the config file and reads them
 * back, and that Linux autostart creates and removes a systemd user unit. It also checks that
 * moving the backups folder carries each friend's storage folder along, and that an unreadable
 * config file falls back to defaults. Before each test, jaldania.folder is pointed at that test's
 * own temporary directory and a new JaldaNiaPaths is built. Every test but the autostart one uses
 * noAutostart, so storing the autostart wish changes nothing on the machine.
 */
package ch.jaldania.client.services.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.jaldania.client.services.config.autostart.AutostartStrategy;
import ch.jaldania.client.services.config.autostart.LinuxAutostartStrategy;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.viewmodels.config.UserConfig;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.models.user.UserInfo;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrowConfigurationServiceTest {
    /**
     * Strategy whose add and remove do nothing and which reports that autostart is not implemented
     * on the platform.
     */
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
        before.storeGuiConfig("{\"zoom\":2}");
        before.storeAutostart(true);
        before.setBackupsPath(folder.resolve("backups"));

        // A second instance over the same paths stands in for a restart, so every value must come
        // from the file the first instance wrote.
        var after = new CrowConfigurationService(noAutostart, paths);
        assertEquals(SupportedLanguage.de, after.getLanguage());
        assertTrue(after.isDarkMode());
        assertEquals("{\"zoom\":2}", after.getGuiConfig().orElseThrow());
        assertTrue(after.getConfig().isUserWantsAutostart());
        assertEquals(folder.resolve("backups"), after.getBackupsPath(paths));
    }

    @Test
    void autostartIsRemovedWhenNotWantedOrWithoutUser() throws Exception {
        String home = System.getProperty("user.home");
        // Redirects the home directory so the Linux strategy writes under .config/systemd/user in
        // the temporary folder; the finally block restores it for the tests that follow.
        System.setProperty("user.home", folder.toString());
        try {
            var service = new CrowConfigurationService(new LinuxAutostartStrategy(paths), paths);
            Path units = folder.resolve(".config/systemd/user");
            Path link = units.resolve("graphical-session.target.wants/jaldania.service");
            // Autostart is only installed while a user is stored, so one is stored first.
            service.storeUserConfig(new UserConfig("a@example.org", "pw"));
            service.storeAutostart(true);
            assertTrue(Files.exists(link));

            service.storeAutostart(false);
            // NOFOLLOW_LINKS makes a dangling symlink count as present, so the link must really be
            // deleted, and so must the unit file.
            assertFalse(Files.exists(link, LinkOption.NOFOLLOW_LINKS) || Files.exists(units.resolve("jaldania.service")));

            service.storeAutostart(true);
            // Clearing the user must remove autostart even though the wish stored just before is
            // still true.
            service.storeUserConfig(null);
            assertFalse(Files.exists(link, LinkOption.NOFOLLOW_LINKS) || Files.exists(units.resolve("jaldania.service")));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void changingTheBackupsFolderMovesTheFriendsData() throws Exception {
        var config = new CrowConfigurationService(noAutostart, paths);
        // Each friend's storage lives in a folder named data-from-<friend>-backed-up-at-<user>
        // under the backups path taken from the configuration.
        var pool = new ClientStoragePool(new LoggedInUser(new UserInfo(1, "a@example.org"), null), config, new ShutdownService(), paths);
        var metadata = new Metadata(UUID.randomUUID(), new byte[]{1, 2, 3});
        pool.getInstanceForFriend(2).persistOrReplaceMetadata(metadata);
        // Friend 3 has a folder on disk but no storage instance opened yet; it is passed in the
        // friends list so its folder must move too.
        Files.createDirectories(folder.resolve("data-from-3-backed-up-at-1/m_earlier"));

        // Stores the new path in the configuration and moves every friend folder it knows about
        // into it.
        pool.changeDirectory(folder.resolve("moved"), List.of(new FriendInfo(3, "c@example.org", List.of(), null, null, null)));
        assertEquals(folder.resolve("moved"), config.getBackupsPath(paths));
        assertTrue(Files.isDirectory(folder.resolve("moved/data-from-3-backed-up-at-1/m_earlier")));
        assertTrue(Files.exists(folder.resolve("moved/data-from-2-backed-up-at-1").resolve(metadata.getFilepath())));
        // The old folder of friend 2 must be gone, not copied.
        assertFalse(Files.exists(folder.resolve("data-from-2-backed-up-at-1")));
        // The moved metadata must still be readable through the pool after the move.
        assertArrayEquals(metadata.getData(), pool.getInstanceForFriend(2).getMetadata(metadata.getId()).orElseThrow().getData());
        // the storages size their folders in the background: let that end before the folder is deleted
        pool.getInstanceForFriend(2).getSizeBytes();
        pool.getInstanceForFriend(3).getSizeBytes();
    }

    @Test
    void anUnreadableFileGivesTheDefaults() throws Exception {
        // Leaves a config file that is not valid JSON.
        Files.writeString(paths.getConfigFile(), "{not json");

        var service = new CrowConfigurationService(noAutostart, paths);
        // The defaults are English, no dark mode and no stored user.
        assertEquals(SupportedLanguage.en, service.getLanguage());
        assertFalse(service.isDarkMode());
        assertTrue(service.getUserConfig().isEmpty());
    }
}
