/*
 * A node in an event's progress tree. It reports total node and byte counts and the counts per
 * ProgressState, notifies listeners when its state changes, and lists its incomplete items for
 * logging.
 */
package ch.jaldania.client.services.events.progress;

import java.util.stream.Stream;

public interface EventProgressNode {

    long getNumberOfNodesInTotal();

    long getNumberOfBytesInTotal();

    long getNumberOfNodes(ProgressState state);

    long getNumberOfBytes(ProgressState state);

    void onStateChange(Runnable listener);

    Stream<String> getLogDescriptionOfIncompleteItems();
}
