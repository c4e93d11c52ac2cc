/*
 * Holds one shared, preconfigured Jackson ObjectMapper behind a singleton and wraps its reading
 * and writing. fromJson treats empty input and the JSON null as absent and turns read errors into
 * an unchecked DeserializationFailedException; asBytes turns write errors into
 * IllegalArgumentException.
 */
package ch.jaldania.common.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * The one JSON mapping of the application: config files, ciphering data, server calls and REST responses.
 */
public final class JsonService {
    private static final JsonService INSTANCE = new JsonService();

    /**
     * Jdk8Module maps Optional fields and JavaTimeModule types such as ZonedDateTime; unknown
     * properties are ignored so JSON with extra fields still reads, and dates are written as ISO
     * text rather than numbers.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

    private JsonService() {
    }

    public static JsonService get() {
        return INSTANCE;
    }

    public ObjectMapper getObjectMapper() {
        // The mapper is shared: configuring it changes every use in the application.
        return objectMapper;
    }

    /**
     * @return empty for empty input (or the JSON null)
     * @throws DeserializationFailedException if the input is not JSON of the given type
     */
    public <T> Optional<T> fromJson(byte[] json, Class<T> type) {
        // Checked first so that an empty file reads as absent, where Jackson would fail on no
        // content.
        if (json.length == 0) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(objectMapper.readValue(json, type));
        } catch (IOException e) {
            throw new DeserializationFailedException(type, e);
        }
    }

    /**
     * @return the fallback's value for empty input
     */
    public <T> T fromJson(byte[] json, Class<T> type, Supplier<T> fallback) {
        // The bytes of the text null also give the fallback; malformed JSON still throws.
        return fromJson(json, type).orElseGet(fallback);
    }

    public byte[] asBytes(Object value) {
        try {
            return objectMapper.writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not serialize " + value.getClass().getName() + " to JSON", e);
        }
    }

    public static class DeserializationFailedException extends RuntimeException {
        public DeserializationFailedException(Class<?> type, Throwable cause) {
            super("Could not read JSON as " + type.getName(), cause);
        }
    }
}
