package ch.jaldania.client.controllers;

import ch.jaldania.client.services.state.login.LoggedInUser;

import jakarta.ws.rs.core.Response;

import java.util.function.Supplier;

public final class ControllerHelper {

    private ControllerHelper() {
    }

    /**
     * Runs the action only when the password is the logged-in user's; otherwise answers 401.
     */
    public static Response whenReAuthenticated(LoggedInUser loggedInUser, char[] password, Supplier<Response> action) {
        if (!loggedInUser.isPasswordCorrect(password)) {
            return Response.status(Response.Status.UNAUTHORIZED).entity("Wrong password").build();
        }
        return action.get();
    }
}
