/*
 * Builds and reads per-feature appearance and sound settings. define() runs once per Feature while
 * a ModConfigSpec is built: it opens an "appearance" section, creates ten handles and stores them
 * in a shared EnumMap. settings(), visible(), audible(), color() and cache() later look those
 * handles up by feature. They all expect define to have run for the feature they are given.
 */
package dev.pellavex.tensuraheavenlyvirtues.config;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.BooleanValue;
import net.neoforged.neoforge.common.ModConfigSpec.ConfigValue;
import net.neoforged.neoforge.common.ModConfigSpec.DoubleValue;

/** Per-feature SERVER appearance settings synchronized to clients. */
public final class CosmeticConfig {
    private static final String PREFIX = "tensuraheavenlyvirtues.configuration.";
    /**
     * A second define for the same feature replaces its earlier handles, because the map is keyed
     * by feature.
     */
    private static final Map<Feature, Settings> SETTINGS = new EnumMap<>(Feature.class);
    public record Settings(BooleanValue enabled, BooleanValue sounds, ConfigValue<String> primary,
                           ConfigValue<String> accent, DoubleValue opacity, DoubleValue scale,
                           DoubleValue intensity, DoubleValue pulseSeconds, DoubleValue soundVolume,
                           DoubleValue soundPitch) {}

    private CosmeticConfig() {}

    public static void define(ModConfigSpec.Builder builder, Feature feature) {
        // Every key until the matching pop() is nested under "appearance". Without that pop, later
        // definitions would land inside this section.
        builder.translation(PREFIX + "appearance").push("appearance");
        BooleanValue enabled = flag(builder, "enabled", "visualEnabled",
                "Draw feedback for actual stacks, triggered protection, combat/healing/transfer/bond outcomes or active mechanics. Passive enablement alone has no appearance; never changes gameplay.");
        BooleanValue sounds = flag(builder, "sounds", "featureSounds",
                "Play this feature's short activation/impact sounds; no continuous loops.");
        ConfigValue<String> primary = color(builder, "primaryColor", VisualStyle.primary(feature.virtue()));
        ConfigValue<String> accent = color(builder, "accentColor", VisualStyle.accent(feature.virtue()));
        DoubleValue opacity = number(builder, "opacity", 0.65, 0.0, 1.0,
                "Appearance opacity multiplier. Field boundary cores use 1.35 times this value (capped at full opacity) for readability; attached shields are reduced further in first person.");
        DoubleValue scale = number(builder, "scale", 1.0, 0.25, 3.0,
                "Decorative glyph/halo thickness and size. Field boundaries and ray endpoints remain at their real gameplay coordinates.");
        DoubleValue intensity = number(builder, "intensity", 1.0, 0.0, 2.0,
                "Decorative particle and glow intensity, also limited by the local client budget.");
        DoubleValue duration = number(builder, "pulseSeconds", 0.65, 0.05, 3.0,
                "Lifetime of short cosmetic pulses. Persistent effects always end with their actual mechanic.");
        DoubleValue volume = number(builder, "soundVolume", 1.0, 0.0, 1.0,
                "Feature sound volume multiplier. Requires general.sounds and appearance.sounds; also limited by the client volume.");
        // The default rises with the virtue's ordinal; ordinal 4 gives 0.85 + 4 × 0.045 = 1.03.
        // Defaults stay within the 2.0 maximum up to ordinal 25.
        DoubleValue pitch = number(builder, "soundPitch", 0.85 + feature.virtue().ordinal() * 0.045, 0.5, 2.0,
                "Feature sound pitch; mastery adds a subtle 0.1 accent, clamped to 2. Requires general.sounds and appearance.sounds.");
        SETTINGS.put(feature, new Settings(enabled, sounds, primary, accent, opacity, scale, intensity, duration, volume, pitch));
        builder.pop();
    }

    /**
     * label feeds only the translation key, while key is the stored config name; every flag
     * defaults to true.
     */
    private static BooleanValue flag(ModConfigSpec.Builder b, String key, String label, String purpose) {
        return b.comment(purpose, "Default: true. Allowed values: true, false. Requires general/skill/feature permissions.",
                        "SERVER setting synchronized to clients. Applies after restarting the world/server.")
                .translation(PREFIX + label).worldRestart().define(key, true);
    }

    private static ConfigValue<String> color(ModConfigSpec.Builder b, String key, int rgb) {
        // %06X pads to six upper-case hex digits, so 0x3A7 becomes "#0003A7", which the validator
        // below accepts.
        String value = "#%06X".formatted(rgb);
        // The validator accepts only '#' followed by six hex digits in either case. color(Feature,
        // boolean) relies on that when it strips the '#' and parses base 16.
        return b.comment("RGB appearance color; does not change targeting or light levels.",
                        "Default: " + value + ". Allowed format: #RRGGBB (six hexadecimal digits).",
                        "Requires appearance.enabled and general.visuals. SERVER setting synchronized to clients; restart required.")
                .translation(PREFIX + key).worldRestart()
                .define(key, value, v -> v instanceof String s && s.matches("#[0-9a-fA-F]{6}"));
    }

    private static DoubleValue number(ModConfigSpec.Builder b, String key, double value, double min, double max, String purpose) {
        // Keys starting with "sound", here soundVolume and soundPitch, get the sound requirement
        // line; every other key gets the visuals line.
        return b.comment(purpose, "Default: " + value + ". Finite range: " + min + " to " + max + ".",
                        (key.startsWith("sound") ? "Requires appearance.sounds and general.sounds." : "Requires appearance.enabled and general.visuals.") + " SERVER setting synchronized to clients; restart required.")
                .translation(PREFIX + key).worldRestart().defineInRange(key, value, min, max);
    }

    /**
     * Returns null for a feature that define never received.
     */
    public static Settings settings(Feature f) { return SETTINGS.get(f); }
    public static boolean visible(Feature f) {
        // The isLoaded check comes first, so no value is read before the spec is loaded. A zero
        // opacity or intensity counts as hidden.
        return Config.SPEC.isLoaded() && Config.featureEnabled(f) && Config.VISUALS.get()
                && settings(f).enabled.get() && settings(f).opacity.get() > 0.0
                && settings(f).intensity.get() > 0.0;
    }
    public static boolean audible(Feature f) {
        // A zero volume counts as silent even when both sound flags are on.
        return Config.SPEC.isLoaded() && Config.featureEnabled(f) && Config.SOUNDS.get()
                && settings(f).sounds.get() && settings(f).soundVolume.get() > 0.0;
    }
    public static int color(Feature f, boolean accent) {
        // substring(1) drops the '#'; "#FF8800" parses to 0xFF8800, which is 16746496.
        return Integer.parseInt((accent ? settings(f).accent : settings(f).primary).get().substring(1), 16);
    }
    /** Reads every setting once so the config values are cached. */
    public static void cache() {
        // Visits only features already passed to define; the values read are discarded.
        SETTINGS.values().forEach(s -> {
            s.enabled.get();
            s.sounds.get();
            s.primary.get();
            s.accent.get();
            s.opacity.get();
            s.scale.get();
            s.intensity.get();
            s.pulseSeconds.get();
            s.soundVolume.get();
            s.soundPitch.get();
        });
    }
}
