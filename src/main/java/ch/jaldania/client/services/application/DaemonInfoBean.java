package ch.jaldania.client.services.application;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.services.JsonService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the local GUI's cookie (crow-gui-auth) at start and writes it with the port to the info file in the
 * data folder, where the GUI reads it: {"port":58325,"localGuiAuthCookie":"..."}.
 */
@ApplicationScoped
public class DaemonInfoBean implements DaemonInfo {
    static final String INFO_FILE = "daemon-info.json";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final String localGuiAuthCookie;

    @Inject
    public DaemonInfoBean(JaldaNiaPaths jaldaNiaPaths) {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        localGuiAuthCookie = Base64.getUrlEncoder().withoutPadding().encodeToString(random);

        Path infoFile = jaldaNiaPaths.getJaldaNiaFolder().resolve(INFO_FILE);
        try {
            Files.createDirectories(infoFile.getParent());
            // restricted before the cookie is written into it
            Files.deleteIfExists(infoFile);
            Files.createFile(infoFile);
            JaldaNiaPaths.restrictToOwner(infoFile);
            Files.write(infoFile, JsonService.get().asBytes(new InfoFile(DaemonInfo.calculatePort(), localGuiAuthCookie)));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + infoFile, e);
        }
        logger.info("Wrote port and GUI cookie to {}", infoFile);
    }

    public void onStart(@Observes @Initialized(ApplicationScoped.class) Object ignored) {
        // observing application startup makes the bean get created (and the file written) eagerly
    }

    @Override
    public String getLocalGuiAuthCookie() {
        return localGuiAuthCookie;
    }

    record InfoFile(int port, String localGuiAuthCookie) {
    }
}
