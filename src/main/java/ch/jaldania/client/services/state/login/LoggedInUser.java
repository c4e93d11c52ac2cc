package ch.jaldania.client.services.state.login;

import ch.jaldania.client.services.encryption.CipheringDataService;
import ch.jaldania.common.models.user.UserInfo;

/**
 * The user of the current login.
 */
public class LoggedInUser {
    private final UserInfo user;
    private final CipheringDataService cipheringDataService;

    public LoggedInUser(UserInfo user, CipheringDataService cipheringDataService) {
        this.user = user;
        this.cipheringDataService = cipheringDataService;
    }

    public long getId() {
        return user.id();
    }

    /**
     * The user's mail.
     */
    public String getName() {
        return user.mail();
    }

    public UserInfo get() {
        return user;
    }

    /**
     * Whether the password opens this user's ciphering data, i.e. is the user's password.
     */
    public boolean isPasswordCorrect(char[] password) {
        return cipheringDataService.checkPassword(user.mail(), password);
    }

    @Override
    public String toString() {
        return "LoggedInUser{" + user + '}';
    }
}
