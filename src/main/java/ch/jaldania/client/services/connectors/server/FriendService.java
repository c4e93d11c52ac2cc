/*
 * Combines the friendship server connector with the logged-in user's token and id to answer friend
 * queries, add, invite and delete friends, and redeem invite codes. Friend additions and removals
 * are recorded as history events. Most queries re-read listFriendships and map each friendship to
 * the party other than the logged-in user. On construction it registers a friend-change listener
 * that copies confirmed friends' public keys into local storage, which isConfirmedFriend later
 * falls back on. When a system property is set, it also registers a listener that approves pending
 * friends and deletes them after a delay. The nested Factory builds instances from the
 * prerequisite objects it lists.
 */
package ch.jaldania.client.services.connectors.server;

import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.db.EventHistoryStorage;
import ch.jaldania.client.services.db.PublicKeysStorage;
import ch.jaldania.client.services.entities.history.EventInHistory;
import ch.jaldania.client.services.helpers.ErrorLoggingRunnable;
import ch.jaldania.client.services.helpers.FindClassesHelper;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.FriendLinkInfo;
import ch.jaldania.common.models.user.FriendshipInfo;
import ch.jaldania.common.models.user.IssuedInviteCode;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendService {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private final FriendshipServerConnector friendshipServerConnector;
  private final ServerAuthenticationToken serverAuthenticationToken;
  private final LoggedInUser loggedInUser;
  private final EventHistoryStorage eventHistoryStorage;
  private final Translations translations;
  private final LoggedInInjector injector;
  private final PublicKeysStorage publicKeysStorage;

  /**
   * Listeners are registered right here, so each instance adds its own callbacks to the connector.
   * An auto-approve duration that Duration.parse rejects makes construction throw.
   */
  FriendService(FriendshipServerConnector friendshipServerConnector, ShutdownService shutdownService, ServerAuthenticationToken serverAuthenticationToken, LoggedInUser loggedInUser, EventHistoryStorage eventHistoryStorage, Translations translations, LoggedInInjector injector, PublicKeysStorage publicKeysStorage) {
    this.friendshipServerConnector = friendshipServerConnector;
    this.serverAuthenticationToken = serverAuthenticationToken;
    this.loggedInUser = loggedInUser;
    this.eventHistoryStorage = eventHistoryStorage;
    this.translations = translations;
    this.injector = injector;
    this.publicKeysStorage = publicKeysStorage;

    startAutoApprovingFriends(friendshipServerConnector, shutdownService, serverAuthenticationToken);
    // Keeps the locally stored public keys in step with the server's confirmed friends each time
    // the connector signals a change.
    friendshipServerConnector.onFriendChanged(serverAuthenticationToken, new ErrorLoggingRunnable(this::storeConfirmedFriendsPublicKeys));
  }

  private void startAutoApprovingFriends(FriendshipServerConnector friendshipServerConnector, ShutdownService shutdownService, ServerAuthenticationToken serverAuthenticationToken) {
    // The property is an ISO-8601 duration such as PT10M (ten minutes). When it is absent, no
    // scheduler or listener is created.
    Optional.ofNullable(System.getProperty("auto-approve-friends.for"))
        .map(Duration::parse)
        .ifPresent(approvalDuration -> {
          logger.info("Auto-approving friends for {}", approvalDuration);
          ScheduledExecutorService scheduledExecutor = ThreadPoolHelper.newScheduler("friend-auto-approver");
          // Ties the scheduler's lifetime to application shutdown.
          shutdownService.onShutdown(scheduledExecutor::shutdown);
          friendshipServerConnector.onFriendChanged(serverAuthenticationToken, () -> {
            logger.debug("Friends changed, checking for auto-approving friends");
            // On each change, re-lists the unconfirmed friendships and approves the other party of
            // each by adding them.
            getSomeFriends(Predicate.not(FriendshipInfo::isConfirmed)).forEach(friend -> {
              logger.info("Auto-approving friend: {}", friend.mail());
              friendshipServerConnector.addFriend2(friend.id(), serverAuthenticationToken.get());

              Optional.ofNullable(System.getProperty("auto-approve-friends.mb")).map(Long::parseLong).ifPresent(mb -> {
                logger.info("Setting limit for friend: {} to {}MB", friend.mail(), mb);
                // The megabyte value is decimal: 5 becomes 5 * 1000 * 1000 = 5000000 passed as the
                // limit.
                friendshipServerConnector.setStorageLimit2(friend.id(), mb * 1000 * 1000, serverAuthenticationToken.get());
              });

              // Each approval is temporary: after the configured duration, the friend is deleted
              // again on the scheduler thread.
              scheduledExecutor.schedule(new ErrorLoggingRunnable(() -> {
                logger.info("Automatically removing friend: {}", friend.mail());
                friendshipServerConnector.deleteFriend2(friend.id(), serverAuthenticationToken.get());
              }), approvalDuration.toMillis(), TimeUnit.MILLISECONDS);
            });
          });
        });
  }

  /**
   * Scans both ends of every link in every friendship, so the match can be any user in the list,
   * not only the other party. The result is empty when no link mentions the id.
   */
  public Optional<FriendInfo> findFriend(long friendId) {
    return friendshipServerConnector.listFriendships(serverAuthenticationToken)
        .stream()
        .flatMap(friendship -> friendship.links().stream())
        .flatMap(friendLink -> Stream.of(friendLink.to(), friendLink.from()))
        .filter(user -> user.id() == friendId)
        .findAny();
  }

  /**
   * Matches only links whose target is the id; a link that runs only in the opposite direction is
   * not found.
   */
  public Optional<FriendLinkInfo> findFriendLink(long friendId) {
    return friendshipServerConnector.listFriendships(serverAuthenticationToken)
        .stream()
        .flatMap(friendship -> friendship.links().stream())
        .filter(friendLink -> friendLink.to().id() == friendId)
        .findAny();
  }

  /**
   * Accepts a link in either direction, as long as one end is this user and the other is friendId.
   */
  public Optional<FriendshipInfo> findFriendship(long friendId) {
    long thisUser = loggedInUser.getId();
    return friendshipServerConnector.listFriendships(serverAuthenticationToken)
        .stream()
        .filter(
            friendship -> friendship.links()
                .stream()
                .anyMatch(
                    friendLink -> (friendLink.from().id() == friendId && friendLink.to().id() == thisUser)
                        || (friendLink.to().id() == friendId && friendLink.from().id() == thisUser)
                )
        )
        .findAny();
  }

  /**
   * Includes unconfirmed friendships as well.
   */
  public List<FriendInfo> getFriends() {
    return getSomeFriends(info -> true);
  }

  public List<FriendInfo> getConfirmedFriends() {
    return getSomeFriends(FriendshipInfo::isConfirmed);
  }

  /**
   * Uses the server's confirmed list when the connector has one. Otherwise it falls back to
   * whether a public key is stored locally for the user, which the key sync fills for confirmed
   * friends and deleteFriend clears.
   */
  public boolean isConfirmedFriend(UserInfo user) {
    return getConfirmedFriendIdsIfKnown()
        .map(confirmedFriendIds -> confirmedFriendIds.contains(user.id()))
        .orElseGet(() -> publicKeysStorage.getFor(user).isPresent());
  }

  /**
   * Empty when the connector returns no known friendship list; otherwise the set holds the id of
   * the other party of each confirmed friendship.
   */
  public Optional<Set<Long>> getConfirmedFriendIdsIfKnown() {
    return friendshipServerConnector.listFriendshipsIfKnown(serverAuthenticationToken)
        .map(
            friendships -> friendships
                .stream()
                .filter(FriendshipInfo::isConfirmed)
                .map(friendship -> friendship.getOtherThan(loggedInUser.getId()).id())
                .collect(Collectors.toUnmodifiableSet())
        );
  }

  public void onFriendChanged(Runnable action) {
    friendshipServerConnector.onFriendChanged(serverAuthenticationToken, action);
  }

  @VisibleForTesting
  void storeConfirmedFriendsPublicKeys() {
    getConfirmedFriends().forEach(this::storePublicKeyFromServer);
  }

  private void storePublicKeyFromServer(FriendInfo friend) {
    byte[] serverPublicKey = friend.publicKey();
    Byte signingStrategy = friend.signingStrategy();
    // A friend lacking either a key or a signing strategy from the server is skipped, which leaves
    // any stored key unchanged.
    if (serverPublicKey != null && signingStrategy != null) {
      publicKeysStorage.addIfDifferent(friend.toUserInfo(), signingStrategy, serverPublicKey);
    }
  }

  /**
   * The selector is applied before mapping, so predicates test the friendship (for example its
   * confirmed state), not the user.
   */
  private List<FriendInfo> getSomeFriends(Predicate<FriendshipInfo> friendshipSelector) {
    return friendshipServerConnector.listFriendships(serverAuthenticationToken)
        .stream()
        .filter(friendshipSelector)
        .map(friendship -> friendship.getOtherThan(loggedInUser.getId()))
        .toList();
  }

  /**
   * For a known mail, adds the friendship on the server, records a history event and returns the
   * friendship. For an unknown mail, sends an invitation and returns empty, with no history event.
   */
  public Optional<FriendshipInfo> addFriend(String mail) {
    Optional<UserInfo> friend = friendshipServerConnector.findFriend2(mail, serverAuthenticationToken.get());
    if (friend.isPresent()) {
      FriendshipInfo friendship = friendshipServerConnector.addFriend2(friend.get().id(), serverAuthenticationToken.get());

      addEventInHistory(eventHistoryStorage, translations.get("friendAddedEventTitle"), friend.get());
      return Optional.of(friendship);
    }
    friendshipServerConnector.inviteFriend(mail, serverAuthenticationToken.get());

    return Optional.empty();
  }

  public IssuedInviteCode createInviteCode() {
    return friendshipServerConnector.createInviteCode(serverAuthenticationToken.get());
  }

  public Optional<IssuedInviteCode> getInviteCode() {
    return friendshipServerConnector.getInviteCode(serverAuthenticationToken.get());
  }

  public Optional<FriendshipInfo> redeemInviteCode(String code) {
    // Captured before redeeming, so a redemption involving someone this user had already linked to
    // does not log a second 'friend added' event.
    Set<Long> alreadyRequestedFriendIds = getRequestedFriendIds();
    // Surrounding whitespace is stripped from the code before it is sent.
    Optional<FriendshipInfo> friendship = friendshipServerConnector.redeemInviteCode(code.strip(), serverAuthenticationToken.get());

    friendship
        .map(redeemed -> redeemed.getOtherThan(loggedInUser.getId()))
        .filter(friend -> !alreadyRequestedFriendIds.contains(friend.id()))
        .ifPresent(friend -> addEventInHistory(eventHistoryStorage, translations.get("friendAddedEventTitle"), friend.toUserInfo()));

    return friendship;
  }

  /**
   * Collects the ids at the far end of links whose source is the logged-in user.
   */
  private Set<Long> getRequestedFriendIds() {
    return friendshipServerConnector.listFriendships(serverAuthenticationToken)
        .stream()
        .flatMap(friendship -> friendship.links().stream())
        .filter(friendLink -> friendLink.from().id() == loggedInUser.getId())
        .map(friendLink -> friendLink.to().id())
        .collect(Collectors.toUnmodifiableSet());
  }

  private static void addEventInHistory(EventHistoryStorage eventHistoryStorage, String message, UserInfo friend) {
    eventHistoryStorage.add(new EventInHistory(message, friend, null));
  }

  /**
   * Order matters: observers run first, while the friendship still exists on the server. The
   * server deletion, local key removal and history event follow.
   */
  public void deleteFriend(FriendInfo friend) {
    prepareFriendDeletion(friend);

    friendshipServerConnector.deleteFriend2(friend.id(), serverAuthenticationToken.get());
    // Removing the key also makes the fallback in isConfirmedFriend report false for this user.
    publicKeysStorage.remove(friend.toUserInfo());

    addEventInHistory(eventHistoryStorage, translations.get("friendRemovedEventTitle"), friend.toUserInfo());
  }

  private void prepareFriendDeletion(FriendInfo friend) {
    // Each observer class is instantiated through the injector on every deletion, then called with
    // the friend about to be removed.
    getFriendDeletionObservers().stream()
        .map(injector::getInstance)
        .forEach(observer -> observer.beforeFriendDeletion(friend, injector));
  }

  @VisibleForTesting
  static List<Class<? extends FriendDeletionObserver>> getFriendDeletionObservers() {
    // Finds FriendDeletionObserver implementations under ch.jaldania.client.services;
    // implementations outside that package are never called.
    return FindClassesHelper.getClassesImplementing(FriendDeletionObserver.class, "ch.jaldania.client.services");
  }

  @Dependent
  public static class Factory implements LoggedInObjectFactory<FriendService> {

    private final FriendshipServerConnector friendshipServerConnector;
    private final ShutdownService shutdownService;
    private final Translations translations;
    private final PublicKeysStorage publicKeysStorage;

    @Inject
    public Factory(FriendshipServerConnector friendshipServerConnector, ShutdownService shutdownService, Translations translations, PublicKeysStorage publicKeysStorage) {
      this.friendshipServerConnector = friendshipServerConnector;
      this.shutdownService = shutdownService;
      this.translations = translations;
      this.publicKeysStorage = publicKeysStorage;
    }

    @Override
    public Set<Class<?>> getPreRequiredTypes() {
      // These four must be available before build is called; build fetches each one from
      // preRequiredTypes.
      return Set.of(ServerAuthenticationToken.class, LoggedInUser.class, EventHistoryStorage.class, LoggedInInjector.class);
    }

    @Override
    public FriendService build(PreRequiredTypes preRequiredTypes) {
      return new FriendService(
          friendshipServerConnector,
          shutdownService,
          preRequiredTypes.getRequiredType(ServerAuthenticationToken.class),
          preRequiredTypes.getRequiredType(LoggedInUser.class),
          preRequiredTypes.getRequiredType(EventHistoryStorage.class),
          translations,
          preRequiredTypes.getRequiredType(LoggedInInjector.class),
          publicKeysStorage
      );
    }
  }

  /**
   * Implementations run before a friend is deleted and receive the injector to resolve their own
   * dependencies.
   */
  public interface FriendDeletionObserver {

    void beforeFriendDeletion(FriendInfo friend, LoggedInInjector injector);
  }
}
