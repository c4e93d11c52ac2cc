/*
 * Exposes the backup REST API: creating backups, listing them (immediately or as an ETag-keyed
 * long poll), starting them, updating their exclude patterns, reading a single backup node and
 * deleting a backup. Each handler first runs the checks that need no login, such as the friend id,
 * exclude pattern syntax and path UUID format (via controllerHelper.withValidUUID). It then does
 * its work inside controllerHelper.authenticated, which hands the lambda a LoggedInInjector.
 * BackupService, LocalItemCache, RestoreService and the server token are fetched from that
 * injector on each request. Configurations are looked up by UUID in the local item cache before
 * any action, and deletion additionally requires the user's password through
 * ControllerHelper.whenReAuthenticated.
 */
package ch.jaldania.client.controllers;

import static jakarta.ws.rs.core.Response.Status.CREATED;
import static jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import ch.jaldania.client.services.backup.BackupService;
import ch.jaldania.client.services.backup.indexer.IgnoreRules;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.entities.backup.Folder;
import ch.jaldania.client.services.entities.backup.Symlink;
import ch.jaldania.client.services.helpers.WhenChanged;
import ch.jaldania.client.services.restore.RestoreService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.AddBackupRequest;
import ch.jaldania.client.viewmodels.BackupConfigurationView;
import ch.jaldania.client.viewmodels.BackupEntityView;
import ch.jaldania.client.viewmodels.ReAuthenticationData;
import ch.jaldania.client.viewmodels.UpdateExcludePatternsRequest;
import ch.jaldania.common.models.user.FriendInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.microprofile.openapi.annotations.media.Content;
import org.eclipse.microprofile.openapi.annotations.media.Schema;
import org.eclipse.microprofile.openapi.annotations.parameters.RequestBody;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponse;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponses;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Backup controller. This class provides the relevant endpoints as well as auth checks etc.
 */
@Dependent
@Path("/")
public class BackupController {
  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Supplies the two wrappers the endpoints nest their work in: withValidUUID parses a path id
   * into a UUID, and authenticated runs a lambda with the logged-in user's injector.
   */
  private final ClientControllerHelper controllerHelper;
  /**
   * Used only by addBackup, to resolve the requested friend id into the FriendInfo that the new
   * configuration is bound to.
   */
  private final FriendshipServerConnector friendshipServerConnector;

  /**
   * Instantiates a new Backup controller.
   *
   * @param controllerHelper            the controller helper
   * @param friendshipServerConnector   the friendship server connector
   */
  @Inject
  public BackupController(ClientControllerHelper controllerHelper,
                          FriendshipServerConnector friendshipServerConnector) {
    this.controllerHelper = controllerHelper;
    this.friendshipServerConnector = friendshipServerConnector;
  }

  /**
   * Add backup response.
   *
   * @param request the request
   * @return the response
   */
  @PUT
  @Path("/api/backups")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @RequestBody(content = @Content(schema = @Schema(implementation = AddBackupRequest.class)))
  @APIResponses({
      @APIResponse(
          description = "Add a new Backup",
          content = {
              @Content(schema = @Schema(implementation = BackupConfiguration.class))
          }
      ),
      @APIResponse(responseCode = "400", description = "missing parameter or invalid exclude patterns")
  })
  public Response addBackup(@NotNull AddBackupRequest request) {
    // A friend id of 0 counts as absent, so the request is rejected with 400 before authentication
    // or any server call is made.
    if (request.friendId() == 0) {
      return badRequest("Missing parameter");
    }
    // Patterns are checked before login so that a malformed request fails fast with a 400 naming
    // the offending patterns; the list comes from excludePatternsOrEmpty, so a request without
    // patterns passes as an empty list.
    Optional<Response> invalidExcludePatterns = validateExcludePatterns(request.excludePatternsOrEmpty());
    if (invalidExcludePatterns.isPresent()) {
      return invalidExcludePatterns.get();
    }
    logger.debug("adding new backup configuration; to {} of {}", request.friendId(), request.directory());
    return controllerHelper.authenticated(injector -> {
      // The friend is fetched from the server with the session's authentication token. An unknown
      // friend makes orElseThrow raise NoSuchElementException here, outside the try below, so it
      // leaves the lambda rather than becoming the logged 500.
      FriendInfo friend = friendshipServerConnector.getFriend2(request.friendId(),
                                                        injector.getInstance(ServerAuthenticationToken.class).get())
          .orElseThrow();
      BackupConfiguration backupConfiguration;
      // Only RuntimeExceptions from BackupService.addBackup are caught; they are logged with the
      // friend id and directory and answered with a bare 500.
      try {
        backupConfiguration = injector.getInstance(BackupService.class).addBackup(
            request.directory(),
            request.excludePatternsOrEmpty(),
            injector,
            friend.toUserInfo());
      } catch (RuntimeException exception) {
        logger.error("failed to added new backup configuration; to " + request.friendId() + " of "
                     + request.directory(), exception);
        return Response.status(INTERNAL_SERVER_ERROR).build();
      }
      logger.info("added new backup configuration; to " + request.friendId() + " of " + request.directory());
      // On success, the client receives 201 with the newly created configuration as the JSON body.
      return Response.status(CREATED).entity(backupConfiguration).build();
    });
  }

  /**
   * List backups response.
   *
   * @return the response
   */
  @GET
  @Path("/api/backups")
  @APIResponse(
      description = "list of backups",
      content = {
          @Content(schema = @Schema(implementation = BackupConfigurationView[].class))
      }
  )
  @Produces(MediaType.APPLICATION_JSON)
  public Response listBackups() {
    // Returns the current configurations at once, read through the logged-in user's
    // LocalItemCache, with no change tracking.
    return controllerHelper.authenticated(injector -> {
      List<BackupConfigurationView> backups = injector.getInstance(BackupService.class)
          .getBackups(injector.getInstance(LocalItemCache.class));
      return Response.ok(backups).build();
    });
  }

  /**
   * List all backups when a change in a backup occured.
   *
   * @param eTag an ETag of the currently known search
   * @return the list of backups, once any change has occurred
   */
  @GET
  @Path("/api/backups/whenChanged")
  @APIResponse(
      description = "Gets a list of backups when a change has occurd (long running)",
      content = {
          @Content(mediaType = MediaType.APPLICATION_JSON,
                   schema = @Schema(implementation = BackupConfigurationView[].class))
      }
  )
  @Produces(MediaType.APPLICATION_JSON)
  public Response listBackupsWhenChanged(@HeaderParam("If-None-Match") @Nullable String eTag) {
    // The If-None-Match header is passed as an Optional, empty when the header is absent. join()
    // blocks this request thread until the service's future completes, which is what makes this
    // call long-running.
    return controllerHelper.authenticated(injector -> {
      WhenChanged.Entry<List<BackupConfigurationView>> backupChange =
          injector.getInstance(BackupService.class)
              .getBackupsWhenChangedWithETag(injector.getInstance(LocalItemCache.class),
                                             Optional.ofNullable(eTag))
              .join();
      // The new ETag is returned in the header so the client can send it back as If-None-Match on
      // its next call, chaining one long poll after another.
      return Response.ok().header("ETag", backupChange.getETag()).entity(backupChange.getValue()).build();
    });
  }

  /**
   * start a given backupConfiguration.
   *
   * @param backupId the backup id
   * @return no content if the backup has been started, a bad request if it is unable to
   */
  @POST
  @Path("/api/backups/{backupId}/start")
  @APIResponses({
      @APIResponse(responseCode = "204", description = "Backup has started"),
      @APIResponse(responseCode = "400", description = "Unable to start backup")
  })
  public Response startBackup(@PathParam("backupId") String backupId) {
    // The UUID is parsed before authentication, so a malformed id is rejected without touching the
    // session; the configuration must exist in the local cache before anything is started.
    return controllerHelper.withValidUUID(backupId, backupUuid -> controllerHelper.authenticated(injector -> {
          BackupService backupService = injector.getInstance(BackupService.class);
          Optional<BackupConfiguration> backupConfiguration = backupService.getBackupConfiguration(
              backupUuid, injector.getInstance(LocalItemCache.class));
          if (backupConfiguration.isPresent()) {
            // Starting is delegated to RestoreService.startBackup with the configuration and the
            // injector; 204 is returned as soon as that call returns.
            injector.getInstance(RestoreService.class)
                .startBackup(backupConfiguration.get(), injector);
            return noContent();
          } else {
            return badRequest(backupId + " not found");
          }
        }
    ));
  }

  /**
   * update exclude patterns of backup configuration
   *
   * @param backupId                      the backup id
   * @param updateExcludePatternsRequest  new exclude patterns
   * @return update backup config containing new exclude patterns
   */
  @PUT
  @Path("/api/backups/{backupId}/excludePatterns")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @RequestBody(content = @Content(schema = @Schema(implementation = UpdateExcludePatternsRequest.class)))
  @APIResponses({
      @APIResponse(
          description = "Exclude patterns of the backup updated",
          content = {
              @Content(schema = @Schema(implementation = BackupConfiguration.class))
          }
      ),
      @APIResponse(responseCode = "400", description = "backup not found or invalid exclude patterns"),
      @APIResponse(responseCode = "500", description = "unable to store the updated backup at the friend")
  })
  public Response updateExcludePatterns(@PathParam("backupId") String backupId,
                                        @Valid @NotNull UpdateExcludePatternsRequest updateExcludePatternsRequest) {
    // Validation runs before the UUID is parsed and before login, so invalid patterns yield 400
    // even when the backup id is malformed or unknown.
    Optional<Response> invalidExcludePatterns = validateExcludePatterns(updateExcludePatternsRequest.excludePatterns());
    if (invalidExcludePatterns.isPresent()) {
      return invalidExcludePatterns.get();
    }
    return controllerHelper.withValidUUID(backupId, backupUuid -> controllerHelper.authenticated(injector -> {
      BackupService backupService = injector.getInstance(BackupService.class);
      Optional<BackupConfiguration> backupConfiguration = backupService.getBackupConfiguration(
          backupUuid, injector.getInstance(LocalItemCache.class));
      // An unknown backup id is answered with 400 carrying the id, not with 404.
      if (backupConfiguration.isEmpty()) {
        return badRequest(backupId + " not found");
      }
      try {
        // Answers 200 with the configuration returned by BackupService.updateExcludePatterns; a
        // RuntimeException from that call is logged and turned into a bare 500.
        return Response.ok(backupService.updateExcludePatterns(backupConfiguration.get(),
                                                               updateExcludePatternsRequest.excludePatterns(),
                                                               injector)).build();
      } catch (RuntimeException exception) {
        logger.error("failed to update exclude patterns of backup " + backupId, exception);
        return Response.status(INTERNAL_SERVER_ERROR).build();
      }
    }));
  }

  /**
   * Get a backup node.
   *
   * @param nodeId the node id to get
   * @return the backup node (if found)
   */
  @GET
  @Path("/api/backups/{backupId}")
  @Produces(MediaType.APPLICATION_JSON)
  @APIResponses({
      @APIResponse(responseCode = "404", description = "backup node not found"),
      @APIResponse(
          description = "get a backup node",
          content = {
              @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = BackupEntityView.class))
          }
      )
  })
  public Response getBackupNode(@PathParam("backupId") String nodeId) {
    // Although the path parameter is named backupId, any stored backup entity can be read here: a
    // configuration, execution, folder, file or symlink. A found entity is mapped to its view and
    // wrapped in 200; an absent one yields 404.
    return controllerHelper.withValidUUID(nodeId, nodeUuid -> controllerHelper.authenticated(injector -> {
      Optional<AbstractBackupEntity> optionalNode = injector.getInstance(BackupService.class)
          .getBackupNode(nodeUuid, injector.getInstance(LocalItemCache.class));
      return optionalNode.map(BackupController::toView)
          .map(Response::ok)
          .map(Response.ResponseBuilder::build)
          .orElseGet(() -> Response.status(Status.NOT_FOUND).build());
    }));
  }

  /**
   * Flattens each entity subtype into the single BackupEntityView shape: the Type tag tells the
   * client which fields are filled, and all fields that do not apply are null. For example, a File
   * fills only id, name, lastModified and size, while a Folder fills id, name and its children.
   */
  private static BackupEntityView toView(AbstractBackupEntity entity) {
    return switch (entity) {
      case BackupConfiguration c -> new BackupEntityView(c.getId(), BackupEntityView.Type.BACKUP_CONFIGURATION, null, c.getBackupRoot(), c.getFriend(), null, null, null, null, null, null, null, null);
      // Start and finish times are converted with toLocalDateTime, so the view carries them
      // without their offset; the execution links back to its configuration id and to its root
      // folder id.
      case BackupExecution e -> new BackupEntityView(e.getId(), BackupEntityView.Type.BACKUP_EXECUTION, null, null, null, e.getBackupConfigurationId(), e.getStartedTime().toLocalDateTime(), e.getFinishedTime().toLocalDateTime(), e.getRootFolderId(), null, null, null, null);
      // List.copyOf gives the view an unmodifiable copy of the folder's children list.
      case Folder f ->
          new BackupEntityView(f.getId(), BackupEntityView.Type.FOLDER, f.getName(), null, null, null, null, null, null, List.copyOf(f.getChildren()), null, null, null);
      case File f ->
          new BackupEntityView(f.getId(), BackupEntityView.Type.FILE, f.getName(), null, null, null, null, null, null, null, f.getLastModified(), f.getSize(), null);
      case Symlink s ->
          new BackupEntityView(s.getId(), BackupEntityView.Type.SYMLINK, s.getName(), null, null, null, null, null, null, null, s.getLastModified(), null, s.getTarget());
      // Any AbstractBackupEntity subtype not matched above makes toView throw
      // IllegalStateException naming the class.
      default -> throw new IllegalStateException("Unknown backup entity: " + entity.getClass());
    };
  }

  /**
   * Delete backup response.
   *
   * @param backupId                 the backup id
   * @param reAuthenticationData     the re authentication data
   * @return the response
   */
  @POST
  @Path("/api/backups/{backupId}/delete")
  @RequestBody(content = @Content(schema = @Schema(implementation = ReAuthenticationData.class)))
  @APIResponses({
      @APIResponse(responseCode = "204", description = "backup is deleted"),
      @APIResponse(responseCode = "400", description = "unable to delete backup")
  })
  public Response deleteBackup(@PathParam("backupId") String backupId,
                               @Valid @NotNull ReAuthenticationData reAuthenticationData) {
    // There are three gates in order: a valid UUID, a logged-in session, then a password re-check.
    // doDeleteBackup runs only once all three pass.
    return controllerHelper.withValidUUID(backupId, backupUuid -> controllerHelper.authenticated(injector -> {
      return ControllerHelper.whenReAuthenticated(
          injector.getInstance(LoggedInUser.class),
          reAuthenticationData.password(),
          () -> doDeleteBackup(backupId, backupUuid, injector));
    }));
  }

  /**
   * Runs only after re-authentication; looks the configuration up in the local cache, deletes it
   * through BackupService and answers 204, or 400 with the id when it is unknown.
   */
  private static Response doDeleteBackup(String backupId,
                                         UUID backupUuid,
                                         LoggedInInjector injector) {
    BackupService backupService = injector.getInstance(BackupService.class);
    Optional<BackupConfiguration> backupConfiguration = backupService.getBackupConfiguration(
        backupUuid, injector.getInstance(LocalItemCache.class));
    if (backupConfiguration.isPresent()) {
      backupService.deleteBackup(backupConfiguration.get(), injector);
      return noContent();
    } else {
      return badRequest(backupId + " not found");
    }
  }

  /**
   * Returns an empty Optional when IgnoreRules reports no invalid pattern, otherwise a ready 400
   * response. For example, if patterns p and q are reported invalid, the body reads "Invalid
   * exclude patterns: p, q".
   */
  private static Optional<Response> validateExcludePatterns(List<String> excludePatterns) {
    List<String> invalidPatterns = IgnoreRules.invalidPatterns(excludePatterns);
    if (invalidPatterns.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(
        badRequest("Invalid exclude patterns: " + invalidPatterns.stream().map(String::valueOf).collect(Collectors.joining(", ")))
    );
  }

  /**
   * Builds a 400 response with the plain message as its entity.
   */
  private static Response badRequest(String message) {
    return Response.status(Status.BAD_REQUEST).entity(message).build();
  }

  /**
   * Builds an empty 204 response, used by the start and delete endpoints on success.
   */
  private static Response noContent() {
    return Response.noContent().build();
  }
}
