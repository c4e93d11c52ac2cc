package ch.jaldania.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateAndAutostartIT {
    @TempDir
    static Path temp;
    static Path updates;
    static StandInServer server;
    static Daemon newer, same, unreachable, autostart;

    @BeforeAll
    static void install() throws Exception {
        // An installed copy in a folder whose name systemd must be told to take literally, with the updater stand-in
        Path jar = Path.of(System.getProperty("daemon.jar"));
        // The name holds a space, the specifier %i and $HOME, so the unit file must escape each
        // one for its command to point here.
        Path install = Files.createDirectory(temp.resolve("inst all %i $HOME"));
        Files.copy(jar, install.resolve(jar.getFileName()));
        Files.copy(jar.resolveSibling("jaldania-daemon"), install.resolve("jaldania-daemon"), StandardCopyOption.COPY_ATTRIBUTES);
        Files.copy(Path.of("stubs/jaldania-updater"), install.resolve("jaldania-updater"), StandardCopyOption.COPY_ATTRIBUTES);
        // libs is linked rather than copied, so the copy finds its dependencies beside it.
        Files.createSymbolicLink(install.resolve("libs"), jar.resolveSibling("libs"));
        System.setProperty("daemon.jar", install.resolve(jar.getFileName()).toString());
        try {
            updates = Files.createDirectory(temp.resolve("updates"));
            server = new StandInServer(temp.resolve("server.log"), "-Dupdates.folder=" + updates);
            String url = "http://127.0.0.1:" + server.port + "/updates/";
            Files.writeString(updates.resolve("update.jar"), "the new version");
            Files.writeString(updates.resolve("update.jar.sig"), "its signature");
            // The 1.0.10 manifest makes the newer daemon download, while 1.0 makes the same daemon
            // report that it is up to date.
            for (String version : new String[]{"1.0.10", "1.0"}) {
                // Single quotes keep the template readable and are turned into JSON double quotes
                // afterwards.
                Files.writeString(updates.resolve(version + ".json"), ("{'version':'%s','updater':{'linux':'%supdate.jar'},"
                        + "'updaterSignatures':{'linux':'%supdate.jar.sig'}}").formatted(version, url, url).replace('\'', '"'));
            }
            newer = new Daemon(Files.createDirectory(temp.resolve("newer")), "-DdownloadUpdates=true", "-DupdateInfoUrl=" + url + "1.0.10.json");
            same = new Daemon(Files.createDirectory(temp.resolve("same")), "-DdownloadUpdates=true", "-DupdateInfoUrl=" + url + "1.0.json");
            // A fresh free port with nothing listening on it, so fetching the manifest fails.
            unreachable = new Daemon(Files.createDirectory(temp.resolve("unreachable")), "-DdownloadUpdates=true",
                    "-DupdateInfoUrl=http://127.0.0.1:" + Daemon.freePort() + "/manifest.json");
            // The config asks for autostart, and user.home points into temp, so the unit files
            // land under temp/home.
            Files.writeString(Files.createDirectory(temp.resolve("autostart")).resolve("config.json"), "{\"userWantsAutostart\":true}");
            autostart = new Daemon(temp.resolve("autostart"), server.url(), "-Duser.home=" + temp.resolve("home"));
        } finally {
            System.setProperty("daemon.jar", jar.toString());
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The daemons and the server are all AutoCloseable, so one loop closes them.
        for (AutoCloseable started : new AutoCloseable[]{newer, same, unreachable, autostart, server}) {
            started.close();
        }
    }

    /**
     * The log is named after the daemon's folder plus .log and lies beside it. Returns the log
     * once it contains the text or once 60 s pass, so the callers assert on the returned text.
     */
    static String awaitLog(Daemon daemon, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        String log;
        while (!(log = Files.readString(daemon.folder.resolveSibling(daemon.folder.getFileName() + ".log"))).contains(text)
               && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        return log;
    }

    @Test
    void downloadsANewerVersionAndStartsTheUpdaterWhoseSignatureCheckRefusesIt() throws Exception {
        assertTrue(awaitLog(newer, "jaldania-updater stand-in:").contains("no key to check the signature of " + newer.folder + "/update.jar"));
        assertArrayEquals(Files.readAllBytes(updates.resolve("update.jar")), Files.readAllBytes(newer.folder.resolve("update.jar")));
        assertArrayEquals(Files.readAllBytes(updates.resolve("update.jar.sig")), Files.readAllBytes(newer.folder.resolve("update.jar.sig")));
        // The manifest is kept as update-manifest.json next to the downloaded jar and its
        // signature.
        assertArrayEquals(Files.readAllBytes(updates.resolve("1.0.10.json")), Files.readAllBytes(newer.folder.resolve("update-manifest.json")));
    }

    @Test
    void downloadsNothingWhenUpToDateAndGoesOnWhenTheManifestIsUnreachable() throws Exception {
        assertTrue(awaitLog(same, "Program already up to date").contains("Program already up to date: 1.0"));
        assertFalse(Files.exists(same.folder.resolve("update.jar")));

        assertTrue(awaitLog(unreachable, "Failed to check update").contains("Failed to check update"));
        // The daemon still answers after the failed check.
        assertEquals(200, unreachable.get("/client-client/ping", null).statusCode());
    }

    @Test
    void afterALoginTheUserUnitStartsTheDaemon() throws Exception {
        String account = "{\"mail\":\"a@example.org\",\"password\":\"pw\"}";
        assertEquals(200, autostart.send("POST", "http://localhost:" + autostart.port + "/api/account", null, account).statusCode());
        Path units = temp.resolve("home/.config/systemd/user");
        // The unit is enabled by a link to the unit file in graphical-session.target.wants.
        assertEquals(units.resolve("jaldania.service"), Files.readSymbolicLink(units.resolve("graphical-session.target.wants/jaldania.service")));
        String execStart = Files.readAllLines(units.resolve("jaldania.service")).stream()
                .filter(line -> line.startsWith("ExecStart=\"")).findFirst().orElseThrow();
        // Stops the daemon so the command below can start another one on the same folder.
        autostart.stop();

        // systemd's reading of a quoted executable: \ takes the next character as it is, %% is %, % with another is a specifier
        String executable = Pattern.compile("\\\\(.)|%(.)").matcher(execStart.substring(11, execStart.length() - 1))
                .replaceAll(match -> Matcher.quoteReplacement(match.group(1) != null ? match.group(1) : match.group(2).equals("%") ? "%" : "?"));
        int port = Daemon.freePort();
        var builder = new ProcessBuilder(executable).redirectErrorStream(true).redirectOutput(temp.resolve("execstart.log").toFile());
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        // Only the executable is run, so the settings go in through JAVA_TOOL_OPTIONS, which the
        // JVM reads at start: a new port, the same folder and no update downloads.
        builder.environment().put("JAVA_TOOL_OPTIONS", "-Dserver.port=" + port + " -Djaldania.folder=" + autostart.folder + " -DdownloadUpdates=false " + server.url());
        Process started = builder.start();
        try {
            int status = 0;
            // Polls ping on the new port for up to 60 s; connection errors while the daemon starts
            // leave status at its last value.
            for (long deadline = System.currentTimeMillis() + 60_000; status != 200 && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
                try {
                    status = autostart.send("GET", "http://localhost:" + port + "/client-client/ping", null, null).statusCode();
                } catch (IOException notYetUp) {
                    // still starting
                }
            }
            assertEquals(200, status);
        } finally {
            // Stops the started daemon whether or not it answered.
            started.destroy();
            started.waitFor();
        }
    }
}
