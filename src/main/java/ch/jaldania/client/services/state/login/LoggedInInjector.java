package ch.jaldania.client.services.state.login;

import ch.jaldania.client.services.encryption.CipheringDataService;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.encryption.SigningService;

import jakarta.enterprise.inject.Instance;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The objects of one login. Each type is built once, by the CDI bean of its nested factory (a
 * {@link LoggedInObjectFactory}), after the types that factory requires; the types without a factory are
 * handed in at login.
 */
public class LoggedInInjector {
    private final Instance<Object> beans;
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    public LoggedInInjector(Instance<Object> beans, LoggedInUser loggedInUser, ServerAuthenticationToken serverAuthenticationToken,
                            BrowserAuthenticationToken browserAuthenticationToken, CipheringDataService cipheringDataService,
                            EncryptionService encryptionService, SigningService signingService) {
        this.beans = beans;
        instances.put(LoggedInInjector.class, this);
        instances.put(LoggedInUser.class, loggedInUser);
        instances.put(ServerAuthenticationToken.class, serverAuthenticationToken);
        instances.put(BrowserAuthenticationToken.class, browserAuthenticationToken);
        instances.put(CipheringDataService.class, cipheringDataService);
        instances.put(EncryptionService.class, encryptionService);
        instances.put(SigningService.class, signingService);
    }

    public <T> T getInstance(Class<T> type) {
        Object instance = instances.get(type);
        if (instance == null) {
            // one build at a time, so that every type is built once (builds may nest through the required types)
            synchronized (instances) {
                instance = instances.get(type);
                if (instance == null) {
                    instance = build(type);
                    instances.put(type, instance);
                }
            }
        }
        return type.cast(instance);
    }

    private <T> T build(Class<T> type) {
        LoggedInObjectFactory<T> factory = getFactory(type);
        Map<Class<?>, Object> required = new HashMap<>();
        for (Class<?> requiredType : factory.getPreRequiredTypes()) {
            required.put(requiredType, getInstance(requiredType));
        }
        return factory.build(new LoggedInObjectFactory.PreRequiredTypes(required));
    }

    @SuppressWarnings("unchecked")
    private <T> LoggedInObjectFactory<T> getFactory(Class<T> type) {
        Class<?> factoryClass = Arrays.stream(type.getDeclaredClasses())
                .filter(LoggedInObjectFactory.class::isAssignableFrom)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No LoggedInObjectFactory in " + type.getName()));
        return (LoggedInObjectFactory<T>) beans.select(factoryClass).get();
    }

    /**
     * The marked logged-in types are built at login instead of at their first use.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface EagerLoadOnLogin {
    }
}
