package ch.jaldania.client.services.events.progress;

/**
 * The progress of one event: a tree of its items, and whether all items have been added to it.
 */
public class EventProgress {

    private final EventProgressTree tree = new EventProgressTree();

    private volatile boolean indexingComplete;

    public EventProgressTree getTree() {
        return tree;
    }

    public void markIndexingComplete() {
        indexingComplete = true;
    }

    public boolean isIndexingComplete() {
        return indexingComplete;
    }
}
