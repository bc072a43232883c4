// Stand-in for Minecraft's Registry: entries by identifier, registered by the host or made on first lookup.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();
    private final Function<Identifier, T> factory;

    /** A registry that knows only what is registered. */
    public Registry() {
        this(id -> null);
    }

    /** A registry that knows an entry for every identifier, as the game's item registry does. */
    public Registry(Function<Identifier, T> factory) {
        this.factory = factory;
    }

    public T register(Identifier id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    public Optional<T> getOptional(Identifier id) {
        if (!byId.containsKey(id)) {
            Optional.ofNullable(factory.apply(id)).ifPresent(value -> register(id, value));
        }
        return Optional.ofNullable(byId.get(id));
    }
}
