package ch.jaldania.common.clients.db.entities;

/**
 * Whether the friend holds an item already.
 */
public enum TransmissionStatus {
    NOT_TRANSMITTED,
    TRANSMITTED
}
