package ch.jaldania.client.controllers;

import ch.jaldania.client.services.application.DaemonInfoBean;
import ch.jaldania.client.services.login.LoginStatus;
import ch.jaldania.client.services.state.login.BrowserAuthenticationToken;
import ch.jaldania.common.clients.services.DaemonInfo;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.Cookie;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Optional;

/**
 * This service authorizes calls to the GUI that are made from the browser.
 */
@ApplicationScoped
public class GuiAuthorization {
    /**
     * Two ways to authorize: the local GUI cookie matched against the daemon's value, or a browser
     * token that exists only while someone is logged in.
     */
    private final LoginStatus loginStatus;
    private final DaemonInfo daemonInfo;

    @Inject
    public GuiAuthorization(LoginStatus loginStatus, DaemonInfoBean daemonInfoBean) {
        this.loginStatus = loginStatus;
        this.daemonInfo = daemonInfoBean;
    }

    /**
     * Returns true or false depending on if the authorization was provided in the cookies.
     *
     * @param cookies the cookies sent with the call
     * @return true if authorized
     */
    public boolean isAuthorized(Map<String, Cookie> cookies) {
        // check local auth cookie
        Optional<String> localGuiAuthCookie = Optional.ofNullable(cookies.get("crow-gui-auth"))
                .map(Cookie::getValue);
        // A missing cookie maps to false and falls through to the browser-token check.
        if (localGuiAuthCookie.map(
                this::matchesLocalGuiAuthCookie).orElse(false)) {
            return true;
        }

        Optional<Cookie> browserAuthCookie = Optional.ofNullable(cookies.get("crow-browser-auth"));
        if (browserAuthCookie.isPresent()) {
            Optional<BrowserAuthenticationToken> browserAuthenticationToken =
                    loginStatus.getLoggedInInjector()
                            .map(injector -> injector.getInstance(BrowserAuthenticationToken.class));

            // With a browser cookie but nobody logged in there is no token service, so the call is
            // refused.
            return browserAuthenticationToken.isPresent() && browserAuthenticationToken.get().isCookieValid(browserAuthCookie.get().getValue());
        }

        // no cookie
        return false;
    }

    public boolean matchesLocalGuiAuthCookie(String candidate) {
        // MessageDigest.isEqual takes time independent of where the bytes first differ, so
        // response timing does not reveal how much of a guessed value matched.
        return MessageDigest.isEqual(
                candidate.getBytes(StandardCharsets.UTF_8),
                daemonInfo.getLocalGuiAuthCookie().getBytes(StandardCharsets.UTF_8));
    }
}
