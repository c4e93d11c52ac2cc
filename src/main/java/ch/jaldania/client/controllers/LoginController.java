/*
 * Serves the two POST endpoints the local GUI uses to create an account or to log in. Both hand
 * the mail and password to LoginStatus and pass the optional login they get back to loggedIn,
 * which turns it into the HTTP answer. On success the body is the LoggedInUser and the cookie
 * holds the login's BrowserAuthenticationToken value. On an empty result each endpoint supplies
 * its own refusal status. Both endpoints are marked @LocalGuiOK.
 */
package ch.jaldania.client.controllers;

import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.login.LoginStatus;
import ch.jaldania.client.services.state.login.BrowserAuthenticationToken;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.viewmodels.LoginRequest;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Optional;

/**
 * Creating an account and logging in, from the GUI on this computer. Both answer with the crow-browser-auth
 * cookie of the new login.
 */
@Dependent
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class LoginController {

  private final LoginStatus loginStatus;
  private final CrowConfigurationService configurationService;

  @Inject
  public LoginController(LoginStatus loginStatus, CrowConfigurationService configurationService) {
    this.loginStatus = loginStatus;
    this.configurationService = configurationService;
  }

  @POST
  @Path("/api/account")
  @LocalGuiOK
  public Response createAccount(@NotNull LoginRequest request) {
    // The new account gets the language that is currently set in the configuration. An empty
    // result from createUserAndLogin answers 409 Conflict.
    return loggedIn(loginStatus.createUserAndLogin(request.mail(), request.password(), configurationService.getLanguage()), Status.CONFLICT);
  }

  @POST
  @Path("/api/login")
  @LocalGuiOK
  public Response login(@NotNull LoginRequest request) {
    // An empty result from login answers 401 Unauthorized.
    return loggedIn(loginStatus.login(request.mail(), request.password()), Status.UNAUTHORIZED);
  }

  /**
   * The injector is read only when the login is present. The cookie is httpOnly, so page scripts
   * cannot read it, and its path is "/", so it is sent with every request to the daemon. The
   * refusal carries the given status and no body.
   */
  private static Response loggedIn(Optional<LoggedInInjector> injector, Status refused) {
    return injector
        .map(loggedIn -> Response.ok(loggedIn.getInstance(LoggedInUser.class).get())
            .cookie(new NewCookie.Builder("crow-browser-auth")
                        .value(loggedIn.getInstance(BrowserAuthenticationToken.class).getCookieValue())
                        .path("/")
                        .httpOnly(true)
                        .build())
            .build())
        .orElseGet(() -> Response.status(refused).build());
  }
}
