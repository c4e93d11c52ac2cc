package ch.jaldania.client.controllers;

import ch.jaldania.common.services.JsonService;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

/**
 * Lets the JAX-RS JSON provider write and read with the program's one ObjectMapper.
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return JsonService.get().getObjectMapper();
    }
}
