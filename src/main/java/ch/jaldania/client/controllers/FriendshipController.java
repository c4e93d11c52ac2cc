/*
 * Serves the friendship REST endpoints of the local client: adding friends by mail, issuing and
 * redeeming invite codes, setting storage limits, reporting storage use, listing friends (also as
 * a long poll) and deleting or declining friendships. Every endpoint runs its work in a lambda
 * passed to controllerHelper.authenticated, which gets an injector and takes FriendService,
 * LoggedInUser, ServerAuthenticationToken, ConnectionFactory or ClientStoragePool from it for that
 * call. Server data arrives as FriendshipInfo and FriendInfo and is turned into the wrapper
 * records or Friend view models before it is sent. Both list endpoints share
 * getFriendshipInformation, which attaches the ETag that the long-poll endpoint expects back in
 * If-None-Match.
 */
package ch.jaldania.client.controllers;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.helpers.ParallelRunnerHelper;
import ch.jaldania.client.services.helpers.WhenChanged;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.AddFriendRequest;
import ch.jaldania.client.viewmodels.ConnectionQuality;
import ch.jaldania.client.viewmodels.Friend;
import ch.jaldania.client.viewmodels.InviteCode;
import ch.jaldania.client.viewmodels.ReAuthenticationData;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.FriendLinkInfo;
import ch.jaldania.common.models.user.FriendshipInfo;
import ch.jaldania.common.models.user.IssuedInviteCode;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import org.eclipse.microprofile.openapi.annotations.media.Content;
import org.eclipse.microprofile.openapi.annotations.media.Schema;
import org.eclipse.microprofile.openapi.annotations.parameters.RequestBody;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponse;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponses;
import org.jetbrains.annotations.Nullable;

/**
 * With Dependent scope, each injection point gets its own instance; per-user state is not kept in
 * fields but fetched from the injector inside each call.
 */
@Dependent
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class FriendshipController {
    /**
     * Supplies the injector that each endpoint body runs with; the Response the body returns is
     * what authenticated returns.
     */
    private final ClientControllerHelper controllerHelper;
    /**
     * Used directly for server calls that take the authentication token as an argument (storage
     * limit, friendship lists), unlike FriendService, which is fetched from the injector per call.
     */
    private final FriendshipServerConnector friendshipServerConnector;

    @Inject
    public FriendshipController(ClientControllerHelper controllerHelper, FriendshipServerConnector friendshipServerConnector) {
        this.controllerHelper = controllerHelper;
        this.friendshipServerConnector = friendshipServerConnector;
    }

    /**
     * Fügt eine Freundschaft hinzu.
     *
     * <p>Sollte der Freund noch nicht auf dem Server gefunden werden, so wird er per Mail eingeladen.
     *
     * @param request informationen über den neuen Freund
     * @return freundschaft, wenn diese unmittelbar erstellt wurde
     */
    @PUT
    @Path("/api/friends")
    @RequestBody(
            content = @Content(
                    schema = @Schema(
                            implementation = AddFriendRequest.class
                    )
            )
    )
    @APIResponses({
            @APIResponse(
                        content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(
                                    implementation = FriendshipWrapper.class
                            )
                    ),
                    description = "added friendship"
            ),
            @APIResponse(
                    responseCode = "404",
                    description = "The friend was not found, but was now invited by mail"
            )
    })
    public Response addFriend(@NotNull AddFriendRequest request) {
        // The self check runs before any server call, so adding one's own address never reaches
        // FriendService.
        return controllerHelper.authenticated(injector -> {
            // The comparison uses String.equals, so it is case sensitive and treats the logged-in
            // user's name as a mail address; the same address with different capitalisation passes
            // this check.
            if (injector.getInstance(LoggedInUser.class).getName().equals(request.email())) {
                return badRequest("Cannot add yourself as a friend");
            }

            // A present friendship is answered with 201 and a FriendshipWrapper body; an empty
            // Optional falls through to a 404 with no body.
            Optional<FriendshipInfo> friendship = injector.getInstance(FriendService.class)
                    .addFriend(request.email());
            if (friendship.isPresent()) {
                return Response.status(Response.Status.CREATED)
                        .entity(new FriendshipWrapper(friendship.get()))
                        .build();
            }

            return Response.status(Response.Status.NOT_FOUND).build();
        });
    }

    /**
     * Make a new {@link IssuedInviteCode} to invite one or several friends. Any previous invite code is replaced.
     *
     * @see #addFriend(AddFriendRequest) for the mail based invitation path
     */
    @POST
    @Path("/api/inviteCode")
    @APIResponse(
            content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = InviteCode.class)
            ),
            description = "a new invite code, usable by several friends until it expires, replacing the previous one"
    )
    public Response createInviteCode() {
        return controllerHelper.authenticated(injector -> {
            // Each POST issues a new code through FriendService and returns it with 200, wrapped
            // in the InviteCode view model.
            IssuedInviteCode inviteCode = injector.getInstance(FriendService.class).createInviteCode();

            return Response.ok(new InviteCode(inviteCode)).build();
        });
    }

    /**
     * The current {@link IssuedInviteCode}, if there is one and it has not expired. Friends can redeem it with
     * {@link #redeemInviteCode(String)}.
     */
    @GET
    @Path("/api/inviteCode")
    @APIResponses({
            @APIResponse(
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = InviteCode.class)
                    ),
                    description = "the current invite code"
            ),
            @APIResponse(
                    responseCode = "404",
                    description = "There is no invite code or it has expired"
            )
    })
    public Response getInviteCode() {
        // An empty Optional maps to the bodiless 404 from notFound; a present code is wrapped in
        // InviteCode and sent with 200.
        return controllerHelper.authenticated(injector ->
                injector.getInstance(FriendService.class).getInviteCode()
                        .map(inviteCode -> Response.ok(new InviteCode(inviteCode)).build())
                        .orElseGet(FriendshipController::notFound)
        );
    }

    /**
     * Redeem an {@link IssuedInviteCode} someone has sent to this user. Creates a {@link FriendshipInfo} with
     * the issuing user, which the issuer then has to confirm. Unknown, expired, replaced or own codes are rejected.
     *
     * @see #getInviteCode() for the issuing side
     * @see #addFriend(AddFriendRequest) for the mail based invitation path
     */
    @POST
    @Path("/api/inviteCode/redeem")
    @RequestBody(
            content = @Content(mediaType = MediaType.TEXT_PLAIN),
            description = "the invite code a friend has sent"
    )
    @APIResponses({
            @APIResponse(
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = FriendshipWrapper.class)
                    ),
                    description = "requested friendship, the issuer of the code must confirm it"
            ),
            @APIResponse(
                    responseCode = "404",
                    description = "The code is unknown, expired, replaced by a newer one or your own"
            )
    })
    public Response redeemInviteCode(@NotNull String code) {
        return controllerHelper.authenticated(injector -> {
            // The plain-text body is passed on as given; every kind of rejection from
            // FriendService collapses into the same bodiless 404.
            Optional<FriendshipInfo> friendship = injector.getInstance(FriendService.class).redeemInviteCode(code);
            if (friendship.isPresent()) {
                return Response.status(Response.Status.CREATED)
                        .entity(new FriendshipWrapper(friendship.get()))
                        .build();
            }
            return notFound();
        });
    }

    /**
     * JSON shape of a friendship: its links in the order FriendshipInfo lists them, each converted
     * by FriendLinkWrapper.
     */
    public record FriendshipWrapper(
            @NotNull
            List<FriendLinkWrapper> links
    ) {
        /**
         * Converts every link; a friendship with no links yields an empty list, not null.
         */
        public FriendshipWrapper(FriendshipInfo friendship) {
            this(friendship.links().stream().map(FriendLinkWrapper::new).toList());
        }
    }

    /**
     * One directed link between two users, with its storage limit in bytes.
     */
    public record FriendLinkWrapper(
            @NotNull
            UserWrapper from,
            @NotNull
            UserWrapper to,
            @NotNull
            long storageLimit
    ) {
        public FriendLinkWrapper(FriendLinkInfo friendLink) {
            this(new UserWrapper(friendLink.from()), new UserWrapper(friendLink.to()), friendLink.storageLimit());
        }
    }

    /**
     * Exposes only the id and mail of a FriendInfo to the GUI.
     */
    public record UserWrapper(
            @NotNull
            long id,
            @NotNull
            String mail
    ) {
        public UserWrapper(FriendInfo user) {
            this(user.id(), user.mail());
        }
    }

    @PUT
    @Path("/api/friends/{friendId}/limit/{limitBytes}")
    @APIResponse(responseCode = "204", description = "limit set")
    public Response setStorageLimit(@PathParam("friendId") long friendId, @PathParam("limitBytes") long limitBytes) {
        return controllerHelper.authenticated(injector -> {
            // The friend must be known to FriendService; for an unknown id the method returns 400
            // with no body before any server call.
            Optional<FriendInfo> friend = injector.getInstance(FriendService.class)
                    .findFriend(friendId);
            if (friend.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // The limit goes to the server with the raw token string from
            // ServerAuthenticationToken.get(); limitBytes is forwarded unchanged, and the id used
            // is the one FriendService returned.
            friendshipServerConnector.setStorageLimit2(
                    friend.get().id(),
                    limitBytes,
                    injector.getInstance(ServerAuthenticationToken.class).get());
            return noContent();
        });
    }

    @GET
    @Path("/api/friends/{friendId}/usedBytes")
    @APIResponse(
            content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = long.class)
            ),
            description = "how many bytes the friend has stored here"
    )
    public Response getUsedBytes(@PathParam("friendId") long friendId) {
        return controllerHelper.authenticated(injector -> {
            Optional<FriendInfo> friend = injector.getInstance(FriendService.class)
                    .findFriend(friendId);
            // An unknown friend id is rejected with a bodiless 400, as in setStorageLimit.
            if (friend.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // The size comes from the local storage instance kept for this friend, so it counts
            // bytes the friend has stored on this machine. It is sent as a bare JSON number.
            long usedBytes = injector.getInstance(ClientStoragePool.class).getInstanceForFriend(friendId).getSizeBytes();
            return Response.ok(usedBytes).build();
        });
    }

    @GET
    @Path("/api/friends/storageOverview")
    @APIResponse(
            content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = ClientStoragePool.StorageOverview.class)
            ),
            description = "overview over the disk where backups will be stored"
    )
    public Response getStorageOverview() {
        // Reads the overview from ClientStoragePool and returns it unchanged with 200.
        return controllerHelper.authenticated(injector -> {
            ClientStoragePool.StorageOverview storageOverview = injector.getInstance(ClientStoragePool.class)
                    .getStorageOverview();
            return Response.ok(storageOverview).build();
        });
    }

    @GET
    @Path("/api/friends")
    @APIResponse(
            content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = Friend[].class)
            ),
            description = "a list of friends"
    )
    public Response listFriends() {
        return controllerHelper.authenticated(injector -> {
            // Fetches the current friendship list together with its ETag in one call, without
            // waiting for a change.
            WhenChanged.Entry<List<FriendshipInfo>> friendshipsEntry = friendshipServerConnector.listFriendshipsWithETag(
                    injector.getInstance(ServerAuthenticationToken.class)
            );

            // Connection qualities are read from the ConnectionFactory at this moment, so they can
            // differ between two responses that carry the same ETag.
            return getFriendshipInformation(
                    friendshipsEntry,
                    injector.getInstance(LoggedInUser.class),
                    injector.getInstance(ConnectionFactory.class));

        });
    }

    @GET
    @Path("/api/friends/whenChanged")
    @APIResponse(
            content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = Friend[].class)
            ),
            description = "a list of friendships when changed (long running)"
    )
    public Response listFriendsWhenChanged(@HeaderParam(HttpHeaders.IF_NONE_MATCH) @Nullable String eTag) {
        // eTag is null when the request has no If-None-Match header; it is then passed to the
        // server connector as an empty Optional.
        return controllerHelper.authenticated(injector -> {
            // Wait until the friendships or the connections change, then return the new friendship information.
            WhenChanged.Entry<List<FriendshipInfo>> friendshipsEntry = ParallelRunnerHelper.getFirstCompleting(
                    () -> friendshipServerConnector.listFriendshipsWhenChangedWithETag(
                            Optional.ofNullable(eTag),
                            injector.getInstance(ServerAuthenticationToken.class)
                    ),
                    () -> {
                        // wait for the connection factory to change once
                        injector.getInstance(ConnectionFactory.class).awaitConnectionChange().join();
                        // send back the friendship information of all the friends.
                        return friendshipServerConnector.listFriendshipsWithETag(
                                injector.getInstance(ServerAuthenticationToken.class)
                        );
                    });

            // The entry comes from whichever branch getFirstCompleting yields. The connection
            // branch re-reads the full list, so the GUI gets fresh connection qualities even when
            // the friendships themselves have not changed.
            return getFriendshipInformation(
                    friendshipsEntry,
                    injector.getInstance(LoggedInUser.class),
                    injector.getInstance(ConnectionFactory.class));
        });
    }

    /**
     * Builds one Friend per FriendshipInfo from the logged-in user's point of view and returns the
     * list with the entry's ETag, which the GUI sends back as If-None-Match to
     * listFriendsWhenChanged.
     */
    private Response getFriendshipInformation(WhenChanged.Entry<List<FriendshipInfo>> friendshipsEntry, LoggedInUser loggedInUser, ConnectionFactory connectionFactory) {
        List<Friend> friends = friendshipsEntry.getValue().stream().map(friendship -> {
            // getOtherThan uses the logged-in user's id to pick the user on the other side.
            FriendInfo otherUser = friendship.getOtherThan(loggedInUser.getId());

            String friendshipConfirmationType = getFriendshipConfirmationType(friendship, loggedInUser);

            ConnectionQuality connectionQuality = connectionFactory.getConnectionQualityTo(otherUser);

            // Links are read relative to the logged-in user: the outgoing link's limit becomes
            // storageLimitFromFriend and the incoming link's limit becomes storageLimitToFriend. A
            // missing link counts as 0.
            long storageLimitFromFriend = friendship.getOutgoingLink(loggedInUser.getId())
                    .map(FriendLinkInfo::storageLimit)
                    .orElse(0L);

            // Example: an unconfirmed friendship typed "outgoing" has no incoming link, so
            // storageLimitToFriend is 0, while storageLimitFromFriend holds the outgoing link's
            // limit.
            long storageLimitToFriend = friendship.getIncomingLink(loggedInUser.getId())
                    .map(FriendLinkInfo::storageLimit)
                    .orElse(0L);

            return new Friend(
                    otherUser,
                    friendshipConfirmationType,
                    connectionQuality,
                    storageLimitFromFriend,
                    storageLimitToFriend);
        }).toList();

        // The ETag header and the body come from the same entry, so both describe one fetched
        // list.
        return Response.ok()
                .header(HttpHeaders.ETAG, friendshipsEntry.getETag())
                .entity(friends)
                .build();
    }

    /**
     * The confirmed check comes first, so the incoming/outgoing split applies only to unconfirmed
     * friendships.
     */
    private String getFriendshipConfirmationType(FriendshipInfo friendship, LoggedInUser loggedInUser) {
        if (friendship.isConfirmed()) {
            return "confirmed";
        }

        if (friendship.getIncomingLink(loggedInUser.getId()).isPresent()) {
            return "incoming";
        }

        // Any unconfirmed friendship without an incoming link for the logged-in user ends up here.
        return "outgoing";
    }

    @POST
    @Path("/api/friends/{friendId}/delete")
    @RequestBody(content = @Content(schema = @Schema(implementation = ReAuthenticationData.class)))
    @APIResponse(
            responseCode = "204",
            description = "friendship is deleted"
    )
    public Response deleteFriend(
            @PathParam("friendId") long friendId,
            @Valid @NotNull ReAuthenticationData reAuthenticationData) {
        // The password from the body goes to ControllerHelper.whenReAuthenticated together with
        // the logged-in user. The lookup and the deletion run inside the supplier passed to it, so
        // they are bound to that re-authentication.
        return controllerHelper.authenticated(injector ->
                ControllerHelper.whenReAuthenticated(
                        injector.getInstance(LoggedInUser.class),
                        reAuthenticationData.password(),
                        () -> {
                            FriendService friendService = injector.getInstance(FriendService.class);
                            Optional<FriendInfo> friend = friendService.findFriend(friendId);

                            // Deletion is keyed by the FriendInfo found here; an unknown friendId
                            // deletes nothing and yields 404, and a known one yields 204.
                            friend.ifPresent(friendService::deleteFriend);

                            return friend.isPresent() ? noContent() : notFound();
                        }));
    }

    @POST
    @Path("/api/friends/{friendId}/decline")
    @APIResponses({
            @APIResponse(
                    responseCode = "204",
                    description = "decline friendship"
            ),
            @APIResponse(
                    responseCode = "404",
                    description = "no such friendship is available"
            )
    })
    public Response declineFriendship(@PathParam("friendId") long friendId) {
        return controllerHelper.authenticated(injector -> {
            FriendService friendService = injector.getInstance(FriendService.class);

            // Look up this friendship -- if it does not exist, don't do anything.
            Optional<FriendshipInfo> friendship = friendService.findFriendship(friendId);
            if (friendship.isEmpty()) {
                return notFound();
            }

            // If the friendship is already confirmed, it cannot be declined -- we have to delete it.
            if (friendship.get().isConfirmed()) {
                // Answered with a text body; a confirmed friendship has to go through
                // deleteFriend, which also takes the password.
                return badRequest("The friendship is already confirmed, it must be deleted (not declined).");
            }

            // It is now safe to delete this friendship (which causes us to not have any friendship with the other user).
            FriendInfo friend = friendship.get().getOtherThan(injector.getInstance(LoggedInUser.class).getId());
            // Uses the same FriendService.deleteFriend call as deleteFriend, but without a
            // password; the confirmed check above limits this path to unconfirmed friendships.
            friendService.deleteFriend(friend);

            return noContent();
        });
    }

    /**
     * Shared bodiless 404, also used as a method reference in getInviteCode.
     */
    private static Response notFound() {
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * 400 with the message as a plain entity; setStorageLimit and getUsedBytes build their 400
     * without a message.
     */
    private static Response badRequest(String error) {
        return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
    }

    private static Response noContent() {
        return Response.noContent().build();
    }
}
