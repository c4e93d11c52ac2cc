/*
 * Forwards account requests, such as creating and deleting users, logging in, language, cypher
 * data and the current user, to the server through the inherited apiCall and apiCallOptional
 * helpers. Interface methods with older signatures throw IllegalStateException, so the numbered
 * variants are the ones that work. The letterbox preference is the only cached value: it is kept
 * per token, filled on the first read and replaced after a successful write, with both methods
 * synchronized on the instance.
 */
package ch.jaldania.client.services.connectors.server.implementations;

import ch.jaldania.client.services.connectors.server.AbstractServerConnector;
import ch.jaldania.client.services.connectors.server.ConnectionInfo;
import ch.jaldania.common.interfaces.UserServerInterface;
import ch.jaldania.common.models.optionals.OptionalByteArray;
import ch.jaldania.common.models.optionals.OptionalString;
import ch.jaldania.common.models.user.LetterboxPreference;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.http.HttpClient;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

@ApplicationScoped
public class UserServerConnector extends AbstractServerConnector implements UserServerInterface {
    /**
     * Kept per token, as each user has their own. A missing entry means it has not been fetched yet.
     */
    private final Map<String, LetterboxPreference> cachedLetterboxPreferences = new ConcurrentHashMap<>();

    @Inject
    public UserServerConnector(ConnectionInfo connectionInfo) {
        // Always uses a default HttpClient; unlike the friendship connector, there is no
        // constructor taking a factory.
        super(connectionInfo, HttpClient::newHttpClient);
    }

    @Override
    public OptionalString createUser3(String mail, char[] password, String appVersionNumber) {
        // The old variants throw at once; createUser5 and login5 are the ones sent to the server.
        throw new IllegalStateException("Wrong version of method called");
    }

    @Override
    public OptionalString createUser4(String mail, char[] password, String appVersionNumber, SupportedLanguage language) {
        throw new IllegalStateException("Wrong version of method called");
    }

    public Optional<String> createUser5(String mail, char[] password, String appVersionNumber, SupportedLanguage language) {
        // The Optional from apiCallOptional is returned as is, empty when no string comes back.
        return apiCallOptional(String.class, mail, password, appVersionNumber, language);
    }

    @Override
    public void deleteUser(String authenticationToken) {
        apiCallOptional(Void.class, authenticationToken);
    }

    @Override
    public OptionalString login3(String mail, char[] password, String appVersionNumber) {
        throw new IllegalStateException("Wrong version of method called");
    }

    @Override
    public OptionalString login4(String mail, char[] password, String appVersionNumber, SupportedLanguage language) {
        throw new IllegalStateException("Wrong version of method called");
    }

    @Override
    public Optional<String> login5(String mail, char[] password, String appVersionNumber, SupportedLanguage language) {
        return apiCallOptional(String.class, mail, password, appVersionNumber, language);
    }

    @Override
    public Optional<String> doLogin(String mail, char[] password, String appVersionNumber, SupportedLanguage language) {
        // Delegates to the current login variant, so changing the login version means changing
        // only this call.
        return login5(mail, password, appVersionNumber, language);
    }

    @Override
    public void setLanguage(String authenticationToken, SupportedLanguage language) {
        apiCallOptional(Void.class, authenticationToken, language);
    }

    @Override
    public synchronized LetterboxPreference getLetterboxPreference(String authenticationToken) {
        // On a miss the server is asked once and the answer stored, so later calls with the same
        // token return the cached object without a request until setLetterboxPreference replaces
        // it.
        LetterboxPreference letterboxPreference = cachedLetterboxPreferences.get(authenticationToken);
        if (letterboxPreference == null) {
            letterboxPreference = apiCall(LetterboxPreference.class, authenticationToken);
            cachedLetterboxPreferences.put(authenticationToken, letterboxPreference);
        }
        return letterboxPreference;
    }

    @Override
    public synchronized void setLetterboxPreference(String authenticationToken, LetterboxPreference letterboxPreference) {
        apiCallOptional(Void.class, authenticationToken, letterboxPreference);
        // The cache is updated only after the server call returns without throwing. A failed call
        // keeps the old cached value. Synchronized with getLetterboxPreference, so a get's late
        // answer cannot overwrite a newer value.
        cachedLetterboxPreferences.put(authenticationToken, letterboxPreference);
    }

    @Override
    public UserInfo getCurrentUser(String authenticationToken) {
        // Not cached, so each call sends a request.
        return apiCall(UserInfo.class, authenticationToken);
    }

    @Override
    public void setCypheringDataAndPublicKey(byte[] cypheringData, byte signingStrategyCode, byte[] publicKey, String authenticationToken) {
        // Sends all three values and the token in one call; the result is dropped, so failure
        // shows only as an exception.
        apiCallOptional(Void.class, cypheringData, signingStrategyCode, publicKey, authenticationToken);
    }

    @Override
    public OptionalByteArray getCypheringData(String mail, char[] password) {
        throw new IllegalStateException("Wrong version of method called");
    }

    public Optional<byte[]> getCypheringData2(String mail, char[] password) {
        return apiCallOptional(byte[].class, mail, password);
    }
}
