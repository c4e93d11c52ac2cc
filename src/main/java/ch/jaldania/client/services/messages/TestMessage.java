/*
 * A message that carries only a text; without arguments the text is empty.
 */
package ch.jaldania.client.services.messages;

public class TestMessage extends AbstractMessage {

    private final String text;

    @Deprecated
    public TestMessage() {
        this("");
    }

    public TestMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
