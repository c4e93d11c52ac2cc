/*
 * Binds the shared store-response handling of the base class to AddMetadataAndDataResponseMessage,
 * passing it that message class and the Events service. The nested Factory is how the logged-in
 * object setup builds it. It asks for Events before anything else and constructs the handler from
 * that one prerequisite.
 */
package ch.jaldania.client.services.backup.messagehandler.response;

import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.messages.AddMetadataAndDataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class AddMetadataAndDataResponseMessageHandler extends AbstractStoreResponseMessageHandler<AddMetadataAndDataResponseMessage> {

    public AddMetadataAndDataResponseMessageHandler(Events events) {
        super(AddMetadataAndDataResponseMessage.class, events);
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddMetadataAndDataResponseMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(Events.class);
        }

        @Override
        public AddMetadataAndDataResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new AddMetadataAndDataResponseMessageHandler(preRequiredTypes.getRequiredType(Events.class));
        }
    }
}
