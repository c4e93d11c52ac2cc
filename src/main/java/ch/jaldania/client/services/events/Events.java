/*
 * Tracks the running events of one login in a concurrent set. AbstractEvent.postConstruct adds
 * each event and removes it once its result completes, and callers look events up by type and
 * predicate. The Factory builds one empty instance per login and needs no other login objects
 * first.
 */
package ch.jaldania.client.services.events;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The running events of one login. An event joins in its postConstruct and leaves once its result
 * completes.
 */
public class Events {

    @ActualValueIsThreadSafe
    private final Set<AbstractEvent<?>> runningEvents = ConcurrentHashMap.newKeySet();

    void add(AbstractEvent<?> event) {
        runningEvents.add(event);
    }

    void remove(AbstractEvent<?> event) {
        runningEvents.remove(event);
    }

    /**
     * Lazy and weakly consistent: an event added or removed while the stream runs may or may not
     * appear in it.
     */
    public <T extends AbstractEvent<?>> Stream<T> getMatchingEvents(Class<T> type, Predicate<T> predicate) {
        return runningEvents.stream().filter(type::isInstance).map(type::cast).filter(predicate);
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<Events> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of();
        }

        @Override
        public Events build(PreRequiredTypes preRequiredTypes) {
            return new Events();
        }
    }
}
