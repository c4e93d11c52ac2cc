/*
 * A supplier whose get may throw IOException, for lambdas that do I/O.
 */
package ch.jaldania.client.services.helpers;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {

    T get() throws IOException;
}
