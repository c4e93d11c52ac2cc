/*
 * Tracks the progress of one event item as a single node of a fixed byte size, starting at INDEXED
 * and moved to SENT or RECEIVED by markSent and markFinished. Every state change runs all
 * registered listeners. The counting methods report this node and its bytes only when its current
 * state is at or past the queried state in ProgressState's declaration order. Only RECEIVED counts
 * as complete for the incomplete-items log.
 */
package ch.jaldania.client.services.events.progress;

import ch.jaldania.architecture.ActualValueIsThreadSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class EventProgressLeaf implements EventProgressNode {

    public static final long AVERAGE_METADATA_MESSAGE_OVERHEAD_SIZE = 149L;

    private final long bytes;

    @ActualValueIsThreadSafe
    private final List<Runnable> stateChangeObserver = Collections.synchronizedList(new ArrayList<>(1));

    @Nullable
    private final String nameForDebugging;
    private final String typeForDebugging;

    /**
     * Volatile so that counting calls on other threads see the state most recently set by
     * changeState.
     */
    private volatile ProgressState state;

    public EventProgressLeaf(long bytes, @Nullable String nameForDebugging, String typeForDebugging) {
        this.bytes = bytes;
        this.nameForDebugging = nameForDebugging;
        this.typeForDebugging = typeForDebugging;
        this.state = ProgressState.INDEXED;
    }

    public static EventProgressLeaf ofFinished(long bytes, @Nullable String nameForDebugging, String typeForDebugging) {
        // Listeners can only be added after construction, so marking it finished here notifies no
        // one.
        EventProgressLeaf eventProgressLeaf = new EventProgressLeaf(bytes, nameForDebugging, typeForDebugging);
        eventProgressLeaf.markFinished();
        return eventProgressLeaf;
    }

    public void markFinished() {
        changeState(ProgressState.RECEIVED);
    }

    @Override
    public long getNumberOfNodesInTotal() {
        return 1L;
    }

    @Override
    public long getNumberOfBytesInTotal() {
        return this.bytes;
    }

    @Override
    public long getNumberOfNodes(ProgressState state) {
        // compareTo uses enum declaration order, so a leaf counts for the queried state and every
        // state declared before its own. For example, a leaf still INDEXED queried for INDEXED
        // returns 1.
        return this.state.compareTo(state) >= 0 ? 1L : 0L;
    }

    @Override
    public long getNumberOfBytes(ProgressState state) {
        return this.state.compareTo(state) >= 0 ? this.bytes : 0L;
    }

    @Override
    public void onStateChange(Runnable listener) {
        this.stateChangeObserver.add(listener);
    }

    @Override
    public Stream<String> getLogDescriptionOfIncompleteItems() {
        // A SENT leaf is still listed here, since only RECEIVED counts as complete.
        return this.isReceived() ? Stream.empty() : Stream.of(this.typeForDebugging);
    }

    private boolean isReceived() {
        return this.state == ProgressState.RECEIVED;
    }

    public void markSent() {
        changeState(ProgressState.SENT);
    }

    /**
     * The state is stored before listeners run, so they read the new value. Listeners run on every
     * call, even when the state does not change.
     */
    private void changeState(final ProgressState newState) {
        this.state = newState;
        this.stateChangeObserver.forEach(Runnable::run);
    }

    @Override
    public String toString() {
        return "EventProgressLeaf{" + this.typeForDebugging + (this.nameForDebugging == null ? "" : " " + this.nameForDebugging) + ": bytes=" + this.bytes + '}';
    }

}
