/*
 * Nine virtues, each with a lowercase path and a resource id in the mod's namespace, plus a static
 * map for the reverse lookup from id to constant.
 */
package dev.pellavex.tensuraheavenlyvirtues;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public enum Virtue {
    HUMILITY,
    KINDNESS,
    PATIENCE,
    DILIGENCE,
    CHARITY,
    TEMPERANCE,
    CHASTITY,
    JOY,
    MODESTY;

    private static final Map<ResourceLocation, Virtue> BY_ID = new HashMap<>();

    static {
        // Runs after every constant is constructed, so each id already exists; CHARITY is stored
        // under tensuraheavenlyvirtues:charity.
        for (Virtue value : values()) {
            BY_ID.put(value.id(), value);
        }
    }

    private final String path = name().toLowerCase(Locale.ROOT);
    private final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensuraheavenlyvirtues", path);

    public String path() {
        return path;
    }

    public ResourceLocation id() {
        return id;
    }

    /**
     * Returns null for an id that no constant owns.
     */
    public static Virtue fromId(ResourceLocation id) {
        return BY_ID.get(id);
    }
}
