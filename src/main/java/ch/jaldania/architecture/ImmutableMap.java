package ch.jaldania.architecture;

import java.util.Map;
import java.util.Optional;

/**
 * A map that cannot change after construction; a missing key gives an empty Optional.
 */
public final class ImmutableMap<K, V> {
    private final Map<K, V> map;

    public ImmutableMap(Map<? extends K, ? extends V> map) {
        this.map = Map.copyOf(map);
    }

    public Optional<V> get(K key) {
        return Optional.ofNullable(map.get(key));
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
