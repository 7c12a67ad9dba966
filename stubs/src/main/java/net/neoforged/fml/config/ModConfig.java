// Stand-in for FML's ModConfig: one registered config file (type, spec, owning mod and its mod bus).
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.bus.api.IEventBus;

public class ModConfig {
    public enum Type { SERVER, CLIENT }

    private final Type type;
    private final IConfigSpec spec;
    private final String modId;
    final IEventBus modBus;
    Path fullPath;

    public ModConfig(Type type, IConfigSpec spec, String modId, IEventBus modBus) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.modBus = modBus;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public String getModId() { return modId; }
    public String getFileName() { return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"; }
    /** The file this config was last loaded from, or null. */
    public Path getFullPath() { return fullPath; }
}
