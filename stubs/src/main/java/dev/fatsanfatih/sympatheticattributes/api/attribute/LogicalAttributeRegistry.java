// Stand-in for SympatheticAttributes' logical attribute registry (returned by SympatheticAttributesApi.attributes()).
package dev.fatsanfatih.sympatheticattributes.api.attribute;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class LogicalAttributeRegistry {
    private final Map<ResourceLocation, LogicalAttributeDefinition> definitions = new ConcurrentHashMap<>();

    /** Registering an id again replaces its definition (a new start in the same JVM); true when the id was new. */
    public boolean register(LogicalAttributeDefinition definition) {
        return definitions.put(definition.id(), definition) == null;
    }

    public Optional<LogicalAttributeDefinition> byId(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : definitions.get(id));
    }
}
