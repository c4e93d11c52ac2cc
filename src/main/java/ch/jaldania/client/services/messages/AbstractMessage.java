package ch.jaldania.client.services.messages;

/**
 * A message between friends' daemons. MessageSerializer writes it with Kryo, so each subclass has a
 * (deprecated) no-argument constructor and fields only of the types MessageSerializer registers.
 */
public abstract class AbstractMessage {
}
