package ch.jaldania.common.models.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The rules the friends' list rests on: confirmed needs a link each way, "incoming" is the side a link points to,
 * and each side's two limits are those of its outgoing and its incoming link.
 */
class FriendshipInfoTest {
    private static final FriendInfo a = new FriendInfo(1, "a@example.org", List.of(), null, null, null);
    private static final FriendInfo b = new FriendInfo(2, "b@example.org", List.of(), null, null, null);
    private static final FriendInfo c = new FriendInfo(3, "c@example.org", List.of(), null, null, null);

    @Test
    void aSingleLinkIsARequestIncomingAtItsTarget() {
        FriendshipInfo request = new FriendshipInfo(List.of(new FriendLinkInfo(a, b, 7)));

        assertFalse(request.isConfirmed());
        assertEquals(Optional.empty(), request.getIncomingLink(a.id()));
        assertEquals(7, request.getIncomingLink(b.id()).orElseThrow().storageLimit());
        assertEquals(b, request.getOtherThan(a.id()));
        assertEquals(a, request.getOtherThan(b.id()));
        // a link back to someone else confirms nothing
        assertFalse(new FriendshipInfo(List.of(new FriendLinkInfo(a, b, 0), new FriendLinkInfo(c, a, 0))).isConfirmed());
    }

    @Test
    void linksBothWaysAreConfirmedWithOneLimitEachWay() {
        FriendshipInfo confirmed = new FriendshipInfo(List.of(new FriendLinkInfo(b, a, 5), new FriendLinkInfo(a, b, 9)));

        assertTrue(confirmed.isConfirmed());
        assertEquals(5, confirmed.getOutgoingLink(b.id()).orElseThrow().storageLimit());
        assertEquals(5, confirmed.getIncomingLink(a.id()).orElseThrow().storageLimit());
        assertEquals(9, confirmed.getOutgoingLink(a.id()).orElseThrow().storageLimit());
        assertEquals(9, confirmed.getIncomingLink(b.id()).orElseThrow().storageLimit());
    }
}
