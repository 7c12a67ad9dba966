// Stand-in for FML's ConfigTracker: registers configs and loads/unloads them from TOML files per type.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.fml.event.config.ModConfigEvent;

public final class ConfigTracker {
    private static final List<ModConfig> CONFIGS = new CopyOnWriteArrayList<>();

    private ConfigTracker() {}

    public static void register(ModConfig config) { CONFIGS.add(config); }

    public static List<ModConfig> configs(ModConfig.Type type) {
        return CONFIGS.stream().filter(c -> c.getType() == type).toList();
    }

    /** Reads dir/fileName for each config of this type (writing defaults when missing or corrected), then posts Loading. */
    public static void load(ModConfig.Type type, Path dir) {
        for (ModConfig config : configs(type)) {
            Path file = dir.resolve(config.getFileName());
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            try (CommentedFileConfig data = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build()) {
                data.load();
                if (config.getSpec().correct(data)) {
                    data.save();
                }
                config.getSpec().acceptConfig(data);
            }
            config.fullPath = file;
            // Files are not watched afterwards, unlike FML, which reloads changed config files and
            // posts Reloading.
            config.modBus.post(new ModConfigEvent.Loading(config));
        }
    }

    public static void unload(ModConfig.Type type) {
        // Posts no Unloading event, unlike FML.
        configs(type).forEach(c -> c.getSpec().acceptConfig(null));
    }
}
