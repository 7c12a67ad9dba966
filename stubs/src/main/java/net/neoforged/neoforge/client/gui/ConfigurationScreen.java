// Stand-in for NeoForge's ConfigurationScreen: lists each of the mod's config files and its values under their
// translated section and value names (a missing translation falls back to the key itself).
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Language;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final List<String> lines = new ArrayList<>();

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable(mod.getModId() + ".configuration.title"));
        // The parent screen is dropped, unlike NeoForge's screen, which returns to it when closed.
        this.mod = mod;
    }

    public List<String> lines() { return lines; }

    @Override
    protected void init() {
        // Builds plain text lines, one per section and value, where NeoForge's screen builds
        // widgets that edit the values.
        lines.clear();
        for (ModConfig.Type type : ModConfig.Type.values()) {
            for (ModConfig config : ConfigTracker.configs(type)) {
                if (!config.getModId().equals(mod.getModId()) || !(config.getSpec() instanceof ModConfigSpec spec)) continue;
                lines.add(name(mod.getModId() + ".configuration.section." + config.getFileName().replace('-', '.') + ".title", config.getFileName()));
                List<String> section = List.of();
                for (ModConfigSpec.ConfigValue<?> value : spec.values()) {
                    List<String> path = value.getPath().subList(0, value.getPath().size() - 1);
                    boolean changed = false;
                    for (int depth = 0; depth < path.size(); depth++) {
                        changed |= depth >= section.size() || !section.get(depth).equals(path.get(depth));
                        if (changed) {
                            String key = spec.sectionTranslation(path.subList(0, depth + 1));
                            lines.add("  ".repeat(depth + 1) + name(key, path.get(depth)));
                        }
                    }
                    section = path;
                    lines.add("  ".repeat(path.size() + 1) + name(value.getTranslationKey(), value.getPath().getLast()) + ": " + shown(spec.isLoaded() ? value.get() : value.getDefault()));
                }
            }
        }
    }

    /** Enum values that implement TranslatableEnum show their translated name. */
    private static String shown(Object value) {
        return value instanceof TranslatableEnum translatable ? translatable.getTranslatedName().getString() : String.valueOf(value);
    }

    private static String name(String key, String fallback) {
        return key != null && Language.getInstance().has(key) ? Component.translatable(key).getString() : fallback;
    }
}
