package ch.jaldania.client.services.login;

import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.connectors.server.implementations.UserServerConnector;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.SupportedLanguage;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

/**
 * Who is logged in: the {@link LoggedInInjector} of the current login, if any.
 */
@ApplicationScoped
public class LoginStatus {
    private final UserServerConnector userServerConnector;
    private final CrowConfigurationService configurationService;
    private final JaldaNiaPaths jaldaNiaPaths;
    private final Instance<Object> beans;
    private final AtomicReference<@Nullable LoggedInInjector> loggedInInjector = new AtomicReference<>();

    @Inject
    public LoginStatus(UserServerConnector userServerConnector, CrowConfigurationService configurationService,
                       JaldaNiaPaths jaldaNiaPaths, Instance<Object> beans) {
        this.userServerConnector = userServerConnector;
        this.configurationService = configurationService;
        this.jaldaNiaPaths = jaldaNiaPaths;
        this.beans = beans;
    }

    /**
     * @return empty while nobody is logged in
     */
    public Optional<LoggedInInjector> getLoggedInInjector() {
        return Optional.ofNullable(loggedInInjector.get());
    }

    /**
     * Logs the user in: at the server, then with the ciphering data; builds the eager types and stores the
     * user in the config.
     *
     * @return empty when the server refuses the mail and password
     */
    public Optional<LoggedInInjector> login(String mail, char[] password) {
        throw new UnsupportedOperationException("Server stand-in, server connectors, account and login (J2)");
    }

    /**
     * Creates the account at the server and logs it in (see {@link #login}).
     *
     * @return empty when the server refuses to create the account
     */
    public Optional<LoggedInInjector> createUserAndLogin(String mail, char[] password, SupportedLanguage language) {
        throw new UnsupportedOperationException("Server stand-in, server connectors, account and login (J2)");
    }
}
