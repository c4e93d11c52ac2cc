/*
 * Binds the store-response handling of the shared base class to AddDataResponseMessage by handing
 * it that class and the Events service. The nested Factory declares Events as the one type that
 * must exist before it builds. It then constructs the handler from the PreRequiredTypes it
 * receives.
 */
package ch.jaldania.client.services.backup.messagehandler.response;

import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.messages.AddDataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class AddDataResponseMessageHandler extends AbstractStoreResponseMessageHandler<AddDataResponseMessage> {

    public AddDataResponseMessageHandler(Events events) {
        super(AddDataResponseMessage.class, events);
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddDataResponseMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(Events.class);
        }

        @Override
        public AddDataResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new AddDataResponseMessageHandler(preRequiredTypes.getRequiredType(Events.class));
        }
    }
}
