// Stand-in for Minecraft's TagKey; members are read once from data/<namespace>/tags/<registry>/<path>.json on the class path.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final java.util.Map<String, Set<ResourceLocation>> LOADED = new java.util.concurrent.ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /**
     * Reads members from class-path data files on first use, merging every file of that name and
     * following #-references, whereas vanilla TagKey holds no members and tags come from data-pack
     * reloads.
     */
    public boolean contains(ResourceLocation id) {
        return members(registry.location().getPath(), location).contains(id);
    }

    private static Set<ResourceLocation> members(String folder, ResourceLocation tag) {
        String name = tag.getNamespace() + "/tags/" + folder + "/" + tag.getPath();
        Set<ResourceLocation> known = LOADED.get(name);
        if (known != null) return known;
        Set<ResourceLocation> values = new HashSet<>();
        LOADED.put(name, values); // guards against a tag that includes itself
        try {
            var files = TagKey.class.getClassLoader().getResources("data/" + name + ".json");
            while (files.hasMoreElements()) {
                URL file = files.nextElement();
                try (var reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                    // Ignores a file's "replace" flag and an entry's "required" flag, unlike
                    // vanilla's tag loader.
                    for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                        String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                        if (id.startsWith("#")) values.addAll(members(folder, ResourceLocation.parse(id.substring(1))));
                        else values.add(ResourceLocation.parse(id));
                    }
                }
            }
        } catch (java.io.IOException failed) {
            throw new IllegalStateException(failed);
        }
        LOADED.put(name, Collections.unmodifiableSet(values));
        return LOADED.get(name);
    }
}
