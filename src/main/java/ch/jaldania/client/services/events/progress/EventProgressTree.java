/*
 * Works as a composite node: every count is summed over the children at the time of the call, and
 * no totals are cached. A child's state change reaches this tree's own observers, so changes
 * bubble up through nested trees.
 */
package ch.jaldania.client.services.events.progress;

import ch.jaldania.architecture.ActualValueIsThreadSafe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToLongFunction;
import java.util.stream.Stream;

/**
 * Sums up its children; a change in any child, or a new child, is passed on to its own observers.
 */
public class EventProgressTree implements EventProgressNode {

    /**
     * A copy-on-write list: sums iterate over a snapshot, so a child added during a sum is counted
     * from the next call on, without a ConcurrentModificationException.
     */
    @ActualValueIsThreadSafe
    private final List<EventProgressNode> children = new CopyOnWriteArrayList<>();

    @ActualValueIsThreadSafe
    private final List<Runnable> stateChangeObserver = new CopyOnWriteArrayList<>();

    /**
     * The tree subscribes to the child before notifying, so that any later change in the child
     * reaches this tree's observers. It then notifies them once, because the totals have grown by
     * the new child.
     */
    public <N extends EventProgressNode> N add(N child) {
        children.add(child);
        child.onStateChange(this::stateChanged);
        stateChanged();
        return child;
    }

    /**
     * Listeners run one after another on the thread that caused the change.
     */
    private void stateChanged() {
        stateChangeObserver.forEach(Runnable::run);
    }

    private long sum(ToLongFunction<EventProgressNode> value) {
        return children.stream().mapToLong(value).sum();
    }

    @Override
    public long getNumberOfNodesInTotal() {
        return sum(EventProgressNode::getNumberOfNodesInTotal);
    }

    @Override
    public long getNumberOfBytesInTotal() {
        return sum(EventProgressNode::getNumberOfBytesInTotal);
    }

    @Override
    public long getNumberOfNodes(ProgressState state) {
        return sum(child -> child.getNumberOfNodes(state));
    }

    @Override
    public long getNumberOfBytes(ProgressState state) {
        return sum(child -> child.getNumberOfBytes(state));
    }

    @Override
    public void onStateChange(Runnable listener) {
        stateChangeObserver.add(listener);
    }

    @Override
    public Stream<String> getLogDescriptionOfIncompleteItems() {
        return children.stream().flatMap(EventProgressNode::getLogDescriptionOfIncompleteItems);
    }
}
