package ch.jaldania.client.controllers;

import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.FORBIDDEN;
import static jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static jakarta.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE;

import ch.jaldania.client.services.config.StorageAvailabilityService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.login.LoginStatus;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.services.Constants;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection with a friend (not the server). This class provides the relevant endpoints as well as auth checks etc.
 */
@Dependent
@Path("/")
public class ClientClientConnectionController {
  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final LoginStatus loginStatus;
  private final StorageAvailabilityService storageAvailabilityService;

  /**
   * Instantiates a new Client client connection controller.
   *
   * @param loginStatus                 the login status
   * @param storageAvailabilityService  the storage availability service
   */
  @Inject
  public ClientClientConnectionController(LoginStatus loginStatus,
                                          StorageAvailabilityService storageAvailabilityService) {
    this.loginStatus = loginStatus;
    this.storageAvailabilityService = storageAvailabilityService;
  }

  /**
   * Just a simple ping. Answers ok as long as the storage is available.
   *
   * @return ok - or something else :-)
   */
  @GET
  @Path("/client-client/ping")
  @AnyGuiOK
  public Response anonymousPing() {
    // Reports only storage availability, without any login or recipient check.
    if (!storageAvailabilityService.isAvailable()) {
      return Response.status(SERVICE_UNAVAILABLE).build();
    }
    return Response.ok("ok").build();
  }

  /**
   * Validated ping allows us to make sure who we're talking to. See {@link #anonymousPing() anonymousPing}.
   *
   * @param recipientId the userId of who we ask
   * @param challenge if present a challenge we will answer
   * @return an ok response with an answer to a possible challenge if given
   */
  @GET
  @Path("/client-client/{recipientId}/ping")
  @AnyGuiOK
  public Response ping(@PathParam("recipientId") long recipientId,
                       @HeaderParam("Crow-Ping-Challenge") @Nullable String challenge) {
    if (!storageAvailabilityService.isAvailable()) {
      return Response.status(SERVICE_UNAVAILABLE).build();
    }
    // Without a challenge the answer is ok without checking who is logged in, so only the
    // challenged form confirms the recipient.
    if (challenge == null) {
      return Response.ok("ok").build();
    }
    // A challenge is answered only when the recipient is the logged-in user. No proof available
    // gives a 503.
    return withRecipient(recipientId,
                         injector -> injector.getInstance(ConnectionFactory.class)
                             .getPeerAuthentication()
                             .provePing(challenge)
                             .map(proof -> Response.ok("ok").header("Crow-Ping-Proof", proof).build())
                             .orElseGet(() -> Response.status(SERVICE_UNAVAILABLE).build()));
  }

  /**
   * Push a message to the peer that will be handled by this peer. If the peer handles our message without an
   * Exception it will send us a receipt for it.
   *
   * @param recipientId the userId of who we ask
   * @param body the body - the message which should be handled
   * @return an ok response - e.g. the receipt
   */
  @POST
  @Path("/client-client/{recipientId}/push")
  @Consumes("application/cb")
  @AnyGuiOK
  public Response push(@PathParam("recipientId") long recipientId, @NotNull InputStream body) {
    return withRecipient(recipientId, injector -> {
      ConnectionFactory connectionFactory = injector.getInstance(ConnectionFactory.class);
      byte[] receivedMessage;
      try {
        // read one byte more than allowed to detect oversized messages
        receivedMessage = body.readNBytes(1100001);
      } catch (IOException e) {
        logger.error("Failed to read pushed message", e);
        return Response.status(BAD_REQUEST).build();
      }
      // The limit is 1,100,000 bytes. A body of exactly that size passes, while one of 1,100,001
      // bytes or more fills the buffer and is rejected without reading the rest.
      if (receivedMessage.length > 1100000) {
        logger.error("Got a huge message pushed (could not handle it because of its size)");
        return Response.status(BAD_REQUEST).build();
      }
      try {
        // The receipt is created only after the handler returns. A failing handler yields a 400
        // with no receipt, so the sender knows the message was not handled.
        connectionFactory.getMessageHandlerManager().handleReceivedMessage(receivedMessage);
      } catch (RuntimeException throwable) {
        logger.error("Processing of message failed", throwable);
        return Response.status(BAD_REQUEST).entity("Processing of message failed").build();
      }
      return Response.ok("ok").header("Crow-Push-Receipt",
                                      connectionFactory.getPeerAuthentication().createPushReceipt(receivedMessage))
          .build();
    });
  }

  /**
   * Poll from a user.
   *
   * @param recipientId the userId of who we ask
   * @param friendId the friend we want to poll from the recipientId
   * @param authorization an authorization created and shared by the friend
   * @return a response containing the polled content
   */
  @GET
  @Path("/client-client/{recipientId}/poll/{friendId}")
  @AnyGuiOK
  public Response poll(@PathParam("recipientId") long recipientId,
                       @PathParam("friendId") long friendId,
                       @HeaderParam("Crow-Poll-Authorization") @Nullable String authorization) {
    return withRecipient(recipientId,
                         injector -> {
                           ConnectionFactory connectionFactory = injector.getInstance(ConnectionFactory.class);
                           // The authorization is checked before a polling is created, so a
                           // refused friend never starts waiting.
                           if (!connectionFactory.getPeerAuthentication().isPollAuthorized(friendId, authorization)) {
                             return Response.status(FORBIDDEN).build();
                           }
                           CrowCompletableFuture<byte[]> connection =
                               connectionFactory.getGetPolledFromClientConnectingStrategy().newPolling(friendId);
                           try {
                             // toSeconds truncates, so a maximum duration of 90.5 seconds waits 90
                             // seconds.
                             byte[] bytes = connection.get(Constants.MAX_CONNECTION_DURATION.toSeconds(), TimeUnit.SECONDS);
                             logger.debug("Friend {} polled {} bytes", friendId, bytes.length);
                             return Response.ok(bytes, "application/cb").build();
                           } catch (InterruptedException e) {
                             logger.debug("Closing polling from friend {} as we are probably shutting down", friendId, e);
                             return Response.status(SERVICE_UNAVAILABLE).build();
                           } catch (ExecutionException throwable) {
                             logger.error("Error getting new messages", throwable);
                             return Response.status(INTERNAL_SERVER_ERROR).build();
                           } catch (TimeoutException e) {
                             logger.trace("Polling from friend {} timed out", friendId);
                             // Cancelling on timeout stops the pending polling from outliving this
                             // request.
                             connection.cancel(true);
                             return Response.status(Status.REQUEST_TIMEOUT).build();
                           }
                         }
    );
  }

  /**
   * No login and a login by a different user both give the same 503, so a caller cannot tell
   * whether anyone is logged in.
   */
  private Response withRecipient(long recipientId, Function<LoggedInInjector, Response> function) {
    Optional<LoggedInInjector> optionalInjector = loginStatus.getLoggedInInjector();
    if (optionalInjector.isEmpty()) {
      return Response.status(SERVICE_UNAVAILABLE).build();
    }
    LoggedInInjector injector = optionalInjector.get();
    LoggedInUser loggedInUser = injector.getInstance(LoggedInUser.class);
    if (loggedInUser.getId() != recipientId) {
      logger.warn("Received a request for " + recipientId + " but " + loggedInUser.get()
                  + " was logged in (so it got rejected like when nobody is logged in)");
      return Response.status(SERVICE_UNAVAILABLE).build();
    }
    return function.apply(injector);
  }
}
