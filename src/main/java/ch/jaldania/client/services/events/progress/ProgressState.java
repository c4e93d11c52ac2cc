package ch.jaldania.client.services.events.progress;

/**
 * In the order an item passes through; a later state includes the earlier ones.
 */
public enum ProgressState {
    INDEXED,
    SENT,
    RECEIVED
}
