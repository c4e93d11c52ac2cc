package ch.jaldania.client.services.state.login;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Builds the logged-in type T once per login (see {@link LoggedInInjector}); implemented by a nested
 * {@code @Dependent} class {@code T.Factory}, which gets the application's beans injected.
 */
public interface LoggedInObjectFactory<T> {

    /**
     * The logged-in types that {@link #build} takes from its {@link PreRequiredTypes}.
     */
    Set<Class<?>> getPreRequiredTypes();

    T build(PreRequiredTypes preRequiredTypes);

    /**
     * The instances of the types named by {@link #getPreRequiredTypes()}, of the current login.
     */
    final class PreRequiredTypes {
        private final Map<Class<?>, Object> instances;

        public PreRequiredTypes(Map<Class<?>, Object> instances) {
            this.instances = Map.copyOf(instances);
        }

        public <R> R getRequiredType(Class<R> type) {
            return type.cast(Objects.requireNonNull(instances.get(type), () -> type.getName() + " is not a pre-required type"));
        }
    }
}
