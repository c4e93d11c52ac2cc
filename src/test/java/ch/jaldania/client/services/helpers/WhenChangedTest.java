/*
 * Checks WhenChanged's long-poll rule. A request with a stale eTag, or with none, completes at
 * once with the current value. A request with the current eTag waits until valueChanged stores a
 * different value; storing the same value again does not release it.
 */
package ch.jaldania.client.services.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class WhenChangedTest {
    @Test
    void aStaleOrMissingETagAnswersAtOnceAndTheCurrentOneWaitsForARealChange() {
        // The loader yields "first" for any key.
        WhenChanged<String, String> values = new WhenChanged<>(key -> "first");
        String eTag = values.getCurrentValue("k").getETag();

        assertEquals("first", values.getValueIfChanged("k", Optional.of("stale"), e -> { }, Duration.ofSeconds(30)).join().getValue());
        var withoutETag = values.getValueIfChanged("k", Optional.empty(), e -> { }, Duration.ofSeconds(30));
        // getNow returns the fallback entry only if the future is still pending, so "first" shows
        // it completed at once.
        assertEquals("first", withoutETag.getNow(new WhenChanged.Entry<>("still waiting")).getValue());

        var waiting = values.getValueIfChanged("k", Optional.of(eTag), e -> { }, Duration.ofSeconds(30));
        // Storing an equal value is not a change.
        values.valueChanged("k", "first");
        assertFalse(waiting.isDone());
        values.valueChanged("k", "second");
        assertEquals("second", waiting.join().getValue());
    }
}
