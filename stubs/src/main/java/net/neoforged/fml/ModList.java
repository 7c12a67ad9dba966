// Stand-in for FML's ModList: the mods actually loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Starts empty; FML's is filled from the mods it discovers.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() { }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }
    public Optional<ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
    public Map<String, ModContainer> mods() { return mods; }

    void add(ModContainer container) { mods.put(container.getModId(), container); }
}
