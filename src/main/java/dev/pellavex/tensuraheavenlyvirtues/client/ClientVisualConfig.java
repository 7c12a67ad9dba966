/*
 * Declares the client-side visual and sound settings and builds them into one ModConfigSpec. Every
 * entry goes through the shared builder B, and its translation key is formed by prepending P. The
 * integer and number helpers add the default and the allowed range to each entry's comment text.
 * Because static fields initialise top to bottom, SPEC is built last, after all values are
 * defined.
 */
package dev.pellavex.tensuraheavenlyvirtues.client;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

public final class ClientVisualConfig {
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();
    private static final String P = "tensuraheavenlyvirtues.configuration.";

    /**
     * Stored as an enum value, so only the four Quality names are valid in the file; comment and
     * translation are set on the builder before the define call creates the entry.
     */
    public static final ModConfigSpec.EnumValue<Quality> QUALITY = B.comment(
            "Local appearance quality. Default: BALANCED. Allowed: OFF, LOW, BALANCED, HIGH.",
            "CLIENT setting; applies immediately. OFF hides geometry and particles; sound has a separate switch."
    ).translation(P + "quality").defineEnum("quality", Quality.BALANCED);

    public static final ModConfigSpec.IntValue DISTANCE = integer(
            "renderDistance", 96, 16, 256,
            "Maximum local drawing distance in blocks.");
    public static final ModConfigSpec.IntValue EFFECTS = integer(
            "maximumRenderedEffects", 64, 8, 256,
            "Maximum drawn instances per frame; nearby field boundaries take priority.");
    public static final ModConfigSpec.IntValue CACHE = integer(
            "maximumCachedEffects", 512, 64, 2048,
            "Bounded active client cache; evicts decoration before field boundaries. "
                    + "Rendering additionally prioritizes nearby effects.");
    public static final ModConfigSpec.IntValue PARTICLES = integer(
            "particlesPerTick", 128, 0, 512,
            "Maximum new decorative particles per client tick; LOW uses one quarter.");
    public static final ModConfigSpec.IntValue SOUND_RATE = integer(
            "soundsPerSecond", 16, 0, 64,
            "Maximum short addon sounds per client second; simultaneous similar sounds are merged.");
    public static final ModConfigSpec.DoubleValue FIRST_PERSON = number(
            "firstPersonOpacity", 0.25, 0.0, 1.0,
            "Extra opacity multiplier for shields/auras around the local first-person player.");
    public static final ModConfigSpec.DoubleValue VOLUME = number(
            "soundVolume", 0.65, 0.0, 1.0,
            "Local addon sound volume; still respects Minecraft's player sound volume.");
    public static final ModConfigSpec.BooleanValue SOUNDS = B.comment(
            "Play addon sounds. Default: true. Allowed: true, false.",
            "CLIENT setting; applies immediately. Also requires server and feature sound permissions."
    ).translation(P + "clientSounds").define("sounds", true);
    public static final ModConfigSpec.BooleanValue REDUCED_FLASH = B.comment(
            "Reduce sudden glow and burst density. Default: true. Allowed: true, false.",
            "CLIENT setting; applies immediately. Does not alter range or damage."
    ).translation(P + "reducedFlash").define("reducedFlash", true);
    /**
     * Must stay below every definition so that each entry is already on B when build() runs.
     */
    public static final ModConfigSpec SPEC = B.build();

    private ClientVisualConfig() {
    }

    /**
     * Builds the comment from the purpose plus a generated range line. For renderDistance that
     * line reads "Default: 96. Integer range: 16 to 256.", and the translation key is P +
     * "renderDistance".
     */
    private static ModConfigSpec.IntValue integer(
            String key, int value, int min, int max, String purpose
    ) {
        return B.comment(
                purpose,
                "Default: " + value + ". Integer range: " + min + " to " + max + ".",
                "CLIENT setting; applies immediately. Requires local quality other than OFF."
        ).translation(P + key).defineInRange(key, value, min, max);
    }

    /**
     * Same pattern for doubles, except that soundVolume takes the translation key
     * clientSoundVolume while its config key stays soundVolume; firstPersonOpacity yields
     * "Default: 0.25. Finite range: 0.0 to 1.0."
     */
    private static ModConfigSpec.DoubleValue number(
            String key, double value, double min, double max, String purpose
    ) {
        return B.comment(
                purpose,
                "Default: " + value + ". Finite range: " + min + " to " + max + ".",
                "CLIENT setting; applies immediately; server permissions remain authoritative."
        ).translation(P + (key.equals("soundVolume") ? "clientSoundVolume" : key))
                .defineInRange(key, value, min, max);
    }

    public enum Quality implements TranslatableEnum {
        OFF,
        LOW,
        BALANCED,
        HIGH;

        @Override
        public Component getTranslatedName() {
            // Builds the key from the lowercased name, so HIGH reads
            // tensuraheavenlyvirtues.configuration.quality.high; Locale.ROOT keeps the lowercasing
            // independent of the user's locale.
            return Component.translatable(
                    "tensuraheavenlyvirtues.configuration.quality." + name().toLowerCase(Locale.ROOT));
        }
    }
}
