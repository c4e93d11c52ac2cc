/*
 * Runs the daemon jar named by the daemon.jar system property in a child Java process on a free
 * port with the given data folder. Update downloads are off, and extra settings are added as JVM
 * options. Construction starts the process and returns only once the ping answers 200. stop and
 * start can be repeated with the same port and folder. guiCookie reads the cookie the daemon
 * writes into its folder, and get and send wrap plain HTTP calls.
 */
package ch.jaldania.client;

import ch.jaldania.common.services.JsonService;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A daemon started from the built jar as the README says, in a child process with its own port and data folder.
 */
public class Daemon implements AutoCloseable {
    private static final HttpClient httpClient = HttpClient.newHttpClient();

    public final int port;
    public final Path folder;
    private final List<String> settings;
    private Process process;

    public Daemon(Path folder, String... settings) throws IOException {
        this.port = freePort();
        this.folder = folder;
        this.settings = List.of(settings);
        start();
    }

    /**
     * Binds port 0 so the system picks a free port, and closes the socket again before the daemon
     * binds that port.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public void start() throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dserver.port=" + port, "-Djaldania.folder=" + folder, "-DdownloadUpdates=false"));
        // Placed before -jar, so each setting must be a JVM option such as -Dname=value.
        command.addAll(settings);
        command.addAll(List.of("-jar", System.getProperty("daemon.jar")));
        // Output goes to <folder>.log beside the folder. Redirecting to a file truncates it, so
        // each start begins a fresh log.
        process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(folder.resolveSibling(folder.getFileName() + ".log").toFile())
                .start();
        // Polls ping every 200 ms for up to 60 s; a refused connection means the daemon is still
        // starting.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            try {
                if (get("/client-client/ping", null).statusCode() == 200) {
                    return;
                }
            } catch (IOException | InterruptedException notYetUp) {
                // still starting
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Daemon did not start on port " + port);
    }

    public void restart() throws IOException, InterruptedException {
        stop();
        start();
    }

    public void stop() throws InterruptedException {
        // Asks the process to end and waits for it, so its files are released before another start
        // or before a test opens them.
        process.destroy();
        process.waitFor();
    }

    public String guiCookie() throws IOException {
        JsonNode info = JsonService.get().getObjectMapper().readTree(folder.resolve("daemon-info.json").toFile());
        return "crow-gui-auth=" + info.get("localGuiAuthCookie").asText();
    }

    public HttpResponse<String> get(String path, String cookie) throws IOException, InterruptedException {
        return send("GET", "http://localhost:" + port + path, cookie, null);
    }

    public HttpResponse<String> send(String method, String url, String cookie, String json) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(90))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // The JSON content type is sent only with a body, and the cookie only when one is given.
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() throws InterruptedException {
        stop();
    }
}
