/*
 * Holds the current login in an AtomicReference and builds it in login: server token, user info,
 * ciphering data loaded or drafted, then a LoggedInInjector. New ciphering data is saved with the
 * password and handed to friends and the server through the injector's services. After that the
 * injector is published, classes marked EagerLoadOnLogin are built, and mail and password are
 * stored in the config. onStart runs login for a stored user at container start, and
 * createUserAndLogin creates the account first.
 */
package ch.jaldania.client.services.login;

import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.connectors.server.implementations.UserServerConnector;
import ch.jaldania.client.services.db.PublicKeysStorage;
import ch.jaldania.client.services.encryption.CipheringDataService;
import ch.jaldania.client.services.helpers.FindClassesHelper;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyMessage;
import ch.jaldania.client.services.state.login.BrowserAuthenticationToken;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.config.UserConfig;
import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;
import ch.jaldania.common.services.JsonService;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Who is logged in: the {@link LoggedInInjector} of the current login, if any.
 */
@ApplicationScoped
public class LoginStatus {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final UserServerConnector userServerConnector;
    private final CrowConfigurationService configurationService;
    private final JaldaNiaPaths jaldaNiaPaths;
    private final PublicKeysStorage publicKeysStorage;
    /**
     * Handed to each LoggedInInjector built in login.
     */
    private final Instance<Object> beans;
    /**
     * Null while nobody is logged in; a later login replaces the previous injector.
     */
    private final AtomicReference<@Nullable LoggedInInjector> loggedInInjector = new AtomicReference<>();

    @Inject
    public LoginStatus(UserServerConnector userServerConnector, CrowConfigurationService configurationService,
                       JaldaNiaPaths jaldaNiaPaths, PublicKeysStorage publicKeysStorage, Instance<Object> beans) {
        this.userServerConnector = userServerConnector;
        this.configurationService = configurationService;
        this.jaldaNiaPaths = jaldaNiaPaths;
        this.publicKeysStorage = publicKeysStorage;
        this.beans = beans;
    }

    /**
     * Logs the user of the config in by itself, on its own thread so that the start is not held up.
     */
    public void onStart(@Priority(20) @Observes @Initialized(ApplicationScoped.class) Object ignored) {
        // Without a stored user nothing happens. Runtime errors on the new thread are caught and
        // logged, so a failed automatic login does not break the start; an empty result is only
        // logged inside login.
        configurationService.getUserConfig().ifPresent(user -> new Thread(() -> {
            try {
                login(user.mail(), user.password().toCharArray());
            } catch (RuntimeException e) {
                logger.error("Could not log in " + user.mail() + " at start", e);
            }
        }).start());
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
     * @return empty when the server refuses the mail and password, or the password does not open the
     * ciphering data
     */
    public Optional<LoggedInInjector> login(String mail, char[] password) {
        Optional<String> token = userServerConnector.doLogin(mail, password, Constants.APP_VERSION, configurationService.getLanguage());
        if (token.isEmpty()) {
            logger.info("The server refused the login of {}", mail);
            return Optional.empty();
        }
        ServerAuthenticationToken serverAuthenticationToken = new ServerAuthenticationToken(token.get());
        // The user info is fetched with the fresh token before any ciphering data is touched.
        UserInfo user = userServerConnector.getCurrentUser(serverAuthenticationToken.get());

        CipheringDataService cipheringDataService;
        boolean isNew = false;
        try {
            // loadExisting returns a MaybeResult, and the lambda passed to it fetches ciphering
            // data from the server. getOrThrow raises the stored exception, which selects one of
            // the two branches below.
            cipheringDataService = CipheringDataService.loadExisting(jaldaNiaPaths, JsonService.get(), password, mail,
                    () -> userServerConnector.getCypheringData2(mail, password)).getOrThrow();
        } catch (CipheringDataService.NoCipheringDataAvailableException e) {
            // With no ciphering data available, a fresh one is drafted and marked as new, so it is
            // saved once the injector exists.
            cipheringDataService = CipheringDataService.draftNew(jaldaNiaPaths);
            isNew = true;
        } catch (CipheringDataService.AuthenticationFailedException e) {
            // A wrong password for existing data ends the login before any state is set, so a
            // previous login stays current.
            logger.info("The password does not open the ciphering data of {}", mail);
            return Optional.empty();
        }

        // The signing service looks up other users' keys through publicKeysStorage::getFor.
        LoggedInInjector injector = new LoggedInInjector(beans, new LoggedInUser(user, cipheringDataService), serverAuthenticationToken,
                new BrowserAuthenticationToken(), cipheringDataService, cipheringDataService.buildEncryptionService(),
                cipheringDataService.buildSigningService(user, publicKeysStorage::getFor));
        // Saving needs the injector, because the friend service and the connection factory come
        // from it, so it must follow construction. The three lambdas supply the confirmed friends,
        // send the data to one friend as an AddCipheringDataAndPublicKeyMessage, and upload it to
        // the server with the token.
        if (isNew) {
            cipheringDataService.saveWithPassword(mail, password,
                    () -> injector.getInstance(FriendService.class).getConfirmedFriends(),
                    (data, strategyId, publicKey, friend) -> injector.getInstance(ConnectionFactory.class).submitSend(
                            new AddCipheringDataAndPublicKeyMessage(new EncryptedCipheringData(data), strategyId, publicKey), friend),
                    (data, strategyId, publicKey) -> userServerConnector.setCypheringDataAndPublicKey(data, strategyId, publicKey, serverAuthenticationToken.get()));
        }
        // The injector is published before eager loading and before the config is written, so
        // eager instances already see this login. If storing the config fails below, the login
        // stays set even though the method throws.
        loggedInInjector.set(injector);
        // Every class in the services package tree that carries EagerLoadOnLogin is built now
        // through the injector instead of on first use.
        FindClassesHelper.getClassesImplementing(Object.class, "ch.jaldania.client.services").stream()
                .filter(type -> type.isAnnotationPresent(LoggedInInjector.EagerLoadOnLogin.class))
                .forEach(injector::getInstance);
        try {
            // The password is kept as a String in the config, and storeEverLoggedIn runs only if
            // storing the user succeeded.
            configurationService.storeUserConfig(new UserConfig(mail, new String(password)));
            configurationService.storeEverLoggedIn();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not store the user in the config", e);
        }
        logger.info("Logged in {}", user);
        return Optional.of(injector);
    }

    /**
     * Creates the account at the server and logs it in (see {@link #login}).
     *
     * @return empty when the server refuses to create the account
     */
    public Optional<LoggedInInjector> createUserAndLogin(String mail, char[] password, SupportedLanguage language) {
        // An empty result from createUser5 means refusal. On success, the same mail and password
        // go straight into login, which may still return empty.
        if (userServerConnector.createUser5(mail, password, Constants.APP_VERSION, language).isEmpty()) {
            logger.info("The server refused to create an account for {}", mail);
            return Optional.empty();
        }
        return login(mail, password);
    }
}
