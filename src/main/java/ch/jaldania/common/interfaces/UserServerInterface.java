/*
 * Declares the server's account calls; several come in numbered versions, each newer one adding a
 * language or trading OptionalString for Optional, and doLogin stands for the newest login.
 */
package ch.jaldania.common.interfaces;

import ch.jaldania.common.models.optionals.OptionalByteArray;
import ch.jaldania.common.models.optionals.OptionalString;
import ch.jaldania.common.models.user.LetterboxPreference;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.models.user.UserInfo;

import java.util.Optional;

/**
 * The JaldaNia server's account calls, old versions included.
 */
public interface UserServerInterface {

    /**
     * Passwords travel as char arrays in every call here that takes one.
     */
    OptionalString createUser3(String mail, char[] password, String appVersionNumber);

    OptionalString createUser4(String mail, char[] password, String appVersionNumber, SupportedLanguage language);

    void deleteUser(String authenticationToken);

    OptionalString login3(String mail, char[] password, String appVersionNumber);

    OptionalString login4(String mail, char[] password, String appVersionNumber, SupportedLanguage language);

    Optional<String> login5(String mail, char[] password, String appVersionNumber, SupportedLanguage language);

    /**
     * Logs in with the newest login call.
     *
     * @return the authentication token; empty if mail or password is wrong
     */
    Optional<String> doLogin(String mail, char[] password, String appVersionNumber, SupportedLanguage language);

    void setLanguage(String authenticationToken, SupportedLanguage language);

    LetterboxPreference getLetterboxPreference(String authenticationToken);

    void setLetterboxPreference(String authenticationToken, LetterboxPreference letterboxPreference);

    UserInfo getCurrentUser(String authenticationToken);

    /**
     * The signing strategy goes as a byte code, the same kind of id that FriendInfo holds beside a
     * friend's public key.
     */
    void setCypheringDataAndPublicKey(byte[] cypheringData, byte signingStrategyCode, byte[] publicKey, String authenticationToken);

    /**
     * Authenticates by mail and password rather than by a token.
     */
    OptionalByteArray getCypheringData(String mail, char[] password);
}
