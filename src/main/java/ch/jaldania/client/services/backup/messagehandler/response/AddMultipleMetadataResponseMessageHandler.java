/*
 * Ties AddMultipleMetadataResponseMessage to the store-response handling inherited from the base
 * class, giving it the message class and the Events service. Construction goes through the nested
 * Factory, which names Events as its sole prerequisite and builds the handler from the
 * PreRequiredTypes holding it.
 */
package ch.jaldania.client.services.backup.messagehandler.response;

import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.messages.AddMultipleMetadataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class AddMultipleMetadataResponseMessageHandler extends AbstractStoreResponseMessageHandler<AddMultipleMetadataResponseMessage> {

    public AddMultipleMetadataResponseMessageHandler(Events events) {
        super(AddMultipleMetadataResponseMessage.class, events);
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddMultipleMetadataResponseMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // Events is the only logged-in object that has to be built before this handler.
            return Set.of(Events.class);
        }

        @Override
        public AddMultipleMetadataResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new AddMultipleMetadataResponseMessageHandler(preRequiredTypes.getRequiredType(Events.class));
        }
    }
}
