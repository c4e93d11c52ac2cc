package ch.jaldania.client.controllers;

import ch.jaldania.client.services.login.LoginStatus;
import ch.jaldania.client.services.state.login.LoggedInInjector;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.function.Function;

@ApplicationScoped
public class ClientControllerHelper {

    private final LoginStatus loginStatus;

    @Inject
    public ClientControllerHelper(LoginStatus loginStatus) {
        this.loginStatus = loginStatus;
    }

    /**
     * Runs the function with the injector of the logged-in user; 401 while nobody is logged in.
     */
    public Response authenticated(Function<LoggedInInjector, Response> function) {
        return loginStatus.getLoggedInInjector()
                .map(function)
                .orElseGet(() -> Response.status(Response.Status.UNAUTHORIZED).entity("Nobody is logged in").build());
    }

    /**
     * Runs the function with the parsed id; 400 when the text is not a UUID.
     */
    public Response withValidUUID(String uuid, Function<UUID, Response> function) {
        UUID parsed;
        try {
            parsed = UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(uuid + " is not a valid UUID").build();
        }
        return function.apply(parsed);
    }
}
