/*
 * Serves REST endpoints for getting data back from friends: restoring the local cache from a
 * friend, counting the datablocks this client stores for a friend, and restoring one backed-up
 * item to a chosen target path. RestoreService and ClientStoragePool do the work and are taken
 * from the injector that controllerHelper.authenticated supplies. The friend lookup for a cache
 * restore goes straight to the server through FriendshipServerConnector with the raw token.
 * restore checks its path and item parameters before authentication, so malformed input is
 * rejected without reaching the injector.
 */
package ch.jaldania.client.controllers;

import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.restore.RestoreService;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.RestoreRequest;
import ch.jaldania.common.models.user.FriendInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.UUID;

import org.eclipse.microprofile.openapi.annotations.media.Content;
import org.eclipse.microprofile.openapi.annotations.media.Schema;
import org.eclipse.microprofile.openapi.annotations.parameters.RequestBody;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponse;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponses;

@Dependent
@Path("/")
public class RestoreController {
    private final ClientControllerHelper controllerHelper;
    private final FriendshipServerConnector friendshipServerConnector;

    @Inject
    public RestoreController(ClientControllerHelper controllerHelper, FriendshipServerConnector friendshipServerConnector) {
        this.controllerHelper = controllerHelper;
        this.friendshipServerConnector = friendshipServerConnector;
    }

    /**
     * Restores the cache from the given friend.
     *
     * @param friendId id of the friend to restore the cache from
     * @return no content
     */
    @GET
    @Path("/api/friends/{friendId}/restores/cache")
    @APIResponse(
            responseCode = "204",
            description = "restores the cache"
    )
    public Response triggerRestoringCache(@PathParam("friendId") long friendId) {
        return controllerHelper.authenticated(injector -> {
            // The friend is fetched from the server with getFriend2 and the raw token; for an
            // unknown id, orElseThrow throws NoSuchElementException instead of returning a status.
            FriendInfo friend = friendshipServerConnector.getFriend2(
                            friendId,
                            injector.getInstance(ServerAuthenticationToken.class).get())
                    .orElseThrow();

            RestoreService restoreService = injector.getInstance(RestoreService.class);

            // restoreCache receives the friend as a UserInfo and the injector; the endpoint
            // answers 204 after the call returns.
            restoreService.restoreCache(friend.toUserInfo(), true, injector);

            return noContent();
        });
    }

    /**
     * Returns the number of datablocks our instance for the given friend is hosting.
     */
    @GET
    @Path("/api/friends/{friendId}/datablockHashes")
    @APIResponse(
            content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = long.class)
            ),
            description = "the number of datablocks stored for the friend"
    )
    public Response getDatablockHashesCount(@PathParam("friendId") long friendId) {
        return controllerHelper.authenticated(injector -> {
            // No friend lookup happens here. The count is the size of the hash collection from the
            // storage instance kept for friendId, sent as a JSON number.
            long count = injector.getInstance(ClientStoragePool.class).getInstanceForFriend(friendId).getAllDatablockHashes().size();

            return Response.ok(count).build();
        });
    }

    @POST
    @Path("/api/friends/{friendId}/restores/data/{dataId}")
    @RequestBody(
            content = @Content(
                    schema = @Schema(
                            implementation = RestoreRequest.class
                    )
            )
    )
    @APIResponses({
            @APIResponse(
                    responseCode = "204",
                    description = "restores a backup"
            ),
            @APIResponse(
                    responseCode = "400",
                    description = "error processing request"
            )
    })
    public Response restore(
            @PathParam("friendId") long friendId,
            @PathParam("dataId") String itemId,
            @NotNull RestoreRequest request) {
        // Validate parameters.
        java.nio.file.Path target;
        UUID itemUuid;

        // A malformed id such as "abc" makes UUID.fromString throw IllegalArgumentException, which
        // is answered with 400 and a German message.
        try { itemUuid = UUID.fromString(itemId); } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("ID ist keine UUID").build();
        }

        // Path is written fully qualified because jakarta.ws.rs.Path is imported; an
        // InvalidPathException from Paths.get becomes 400.
        try { target = Paths.get(request.target()); } catch (InvalidPathException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Zielpfad ist ungültig").build();
        }

        // Only absolute targets pass: on Unix "/home/u/restore" is accepted and "restore/out" is
        // rejected with 400.
        if (!target.isAbsolute()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Zielpfad muss absolut sein").build();
        }

        // The validation above runs outside authenticated, so these 400s are sent before any
        // login-bound work.
        return controllerHelper.authenticated(injector -> {
            RestoreService restoreService = injector.getInstance(RestoreService.class);

            // restoreData reports success as a boolean; false becomes a 400 with no body, unlike
            // the validation 400s, which carry text.
            if (restoreService.restoreData(
                    itemUuid,
                    friendId,
                    target,
                    injector)) {
                return noContent();
            }

            return Response.status(Response.Status.BAD_REQUEST).build();
        });
    }

    private static Response noContent() {
        return Response.noContent().build();
    }
}
