package ch.jaldania.client;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The server stand-in of stubs/, started as the README says, in a child process on its own port.
 */
public class StandInServer implements AutoCloseable {
    public final int port;
    private final Process process;

    public StandInServer(Path log, String... settings) throws IOException, InterruptedException {
        port = Daemon.freePort();
        Path jar = Path.of(System.getProperty("daemon.jar"));
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", jar + ":" + jar.resolveSibling("libs") + "/*", "-Djaldania.server.port=" + port));
        command.addAll(List.of(settings));
        command.add("stubs/JaldaNiaServer.java");
        process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        // Gives up after 60 s, or as soon as the process has died, rethrowing the last connection
        // error.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket ignored = new Socket("localhost", port)) {
                return;
            } catch (IOException notYetUp) {
                if (System.currentTimeMillis() > deadline || !process.isAlive()) {
                    throw notYetUp;
                }
                Thread.sleep(200);
            }
        }
    }

    public String url() {
        // Returned as a -D option so it can be passed straight into a daemon's settings.
        return "-Djaldania.server.url=http://127.0.0.1:" + port;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
