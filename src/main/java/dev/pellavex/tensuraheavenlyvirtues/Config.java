/*
 * Builds a single NeoForge server config spec in a static initializer and exposes typed lookups
 * over the values it defines. The initializer pushes nested sections on one shared builder:
 * general, friendships, reserves, then skills with one section per virtue and one subsection per
 * feature of that virtue. Each value it creates goes into a static field or into the SKILLS and
 * FEATURES enum maps, and build runs last so SPEC holds every definition. Lookups stack switches:
 * enabled needs a loaded spec plus the global and per-skill flags, featureEnabled adds the feature
 * flag, part adds a part flag, and value returns 0 once any of them is off.
 */
package dev.pellavex.tensuraheavenlyvirtues;

import dev.pellavex.tensuraheavenlyvirtues.config.CosmeticConfig;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.config.MechanicDefaults;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Complete server-authoritative configuration. Default global, skill and
 * mechanic switches are enabled; independent operational limits keep the same
 * finite safety bounds documented below.
 */
public final class Config {
    /**
     * Prepended to every value key and most section names to form translation keys; feature
     * sections instead use feature.nameKey().
     */
    private static final String PREFIX = "tensuraheavenlyvirtues.configuration.";
    /**
     * Declared before the static block so it is initialized when the block runs; the helper
     * methods define into whichever section is currently pushed, so call order inside the block
     * decides where each value lands.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.BooleanValue FIRST_POOL;
    public static final ModConfigSpec.BooleanValue SECOND_POOL;
    public static final ModConfigSpec.BooleanValue GREAT_SAGE_POOL;
    /**
     * Filled once per Virtue in the static block and only read afterwards through settings().
     */
    private static final Map<Virtue, SkillSettings> SKILLS = new EnumMap<>(Virtue.class);
    /**
     * Holds one entry per feature defined under its virtue's section; featureEnabled, part and
     * value dereference the entry directly, so a feature without one fails with a
     * NullPointerException.
     */
    private static final Map<Feature, FeatureSettings> FEATURES = new EnumMap<>(Feature.class);

    /**
     * Stored as a percentage in 0 to 100, not a fraction.
     */
    public static final ModConfigSpec.DoubleValue DAMAGE_REDUCTION_CAP;
    public static final ModConfigSpec.IntValue AREA_TARGET_LIMIT;
    public static final ModConfigSpec.IntValue EFFECT_TARGET_LIMIT;
    public static final ModConfigSpec.IntValue ACTIVE_AREA_LIMIT;
    public static final ModConfigSpec.IntValue JOBS_PER_TICK;
    public static final ModConfigSpec.IntValue VISUAL_STATE_LIMIT;
    public static final ModConfigSpec.IntValue MAX_FRIENDS;
    public static final ModConfigSpec.IntValue MAX_REQUESTS;
    public static final ModConfigSpec.DoubleValue REQUEST_DURATION;
    public static final ModConfigSpec.DoubleValue REQUEST_COOLDOWN;
    public static final ModConfigSpec.DoubleValue RESERVE_DURATION;
    public static final ModConfigSpec.DoubleValue RESERVE_CAP;
    public static final ModConfigSpec.DoubleValue PASSIVE_MASTERY_INTERVAL;
    public static final ModConfigSpec.BooleanValue FRIENDSHIPS;
    public static final ModConfigSpec.BooleanValue VISUALS;
    public static final ModConfigSpec.BooleanValue SOUNDS;
    public static final ModConfigSpec.BooleanValue ABILITY_FEEDBACK;
    /**
     * Assigned only after every section has been pushed, filled and popped.
     */
    public static final ModConfigSpec SPEC;

    static {
        // translation(...) followed by push(...) names the section being opened; each push here is
        // paired with a pop so later sections start at the right depth.
        BUILDER.translation(PREFIX + "general").push("general");
        ENABLED = flag("enabled", "Enable acquisition and interaction for all nine skills. Existing ownership is retained.");
        FIRST_POOL = flag("firstPool", "Include enabled skills in Tensura's initial reincarnation pool.");
        SECOND_POOL = flag("secondPool", "Include enabled skills in Tensura's second reincarnation pool.");
        GREAT_SAGE_POOL = flag("greatSagePool", "Include enabled skills in Great Sage's addon reincarnation pool when that mod is installed.");
        DAMAGE_REDUCTION_CAP = number("damageReductionCapPercent", 80.0D, 0.0D, 100.0D,
                "Maximum combined damage reduction from this addon. Native immunity remains unchanged.");
        AREA_TARGET_LIMIT = integer("areaTargetLimit", 64, 1, 256,
                "Maximum targets collected per local area query; collection stops at this limit.");
        EFFECT_TARGET_LIMIT = integer("effectTargetLimit", 256, 1, 2048,
                "Maximum simultaneous target/source entries per caster and feature, including healed-ally protection. Existing targets refresh; excess new targets receive no effect.");
        ACTIVE_AREA_LIMIT = integer("activeAreaLimit", 128, 1, 2048,
                "Maximum simultaneously active stationary areas per dimension; rejected casts do not charge.");
        // The config key is maximumVisualStates even though the field is named VISUAL_STATE_LIMIT.
        VISUAL_STATE_LIMIT = integer("maximumVisualStates", 2048, 64, 8192,
                "Maximum event-owned persistent cosmetic entries per server. Excess cosmetics are skipped; gameplay is unchanged.");
        JOBS_PER_TICK = integer("jobsPerTick", 256, 16, 4096,
                "Maximum due transient jobs executed in one server tick; overflow stays queued.");
        // The 0.05 lower bound is one tick at 20 ticks per second.
        PASSIVE_MASTERY_INTERVAL = number("passiveMasteryIntervalSeconds", 1.0D, 0.05D, 3600.0D,
                "Minimum meaningful passive mastery interval per owner and skill.");
        VISUALS = flag("visuals", "Allow bounded client-rendered skill visuals. No server visual entities or particle loops.");
        SOUNDS = flag("sounds", "Allow short client skill sounds. Feature and local client sound switches also apply; no loops.");
        ABILITY_FEEDBACK = flag("abilityFeedback", "Show localized action-bar activation summaries and Sacred Lance's actual HP/SHP hit result. Does not change combat rules.");
        BUILDER.pop();

        BUILDER.translation(PREFIX + "friendships").push("friendships");
        // The key "enabled" repeats across sections without clashing because each sits under a
        // different section path, here friendships.enabled.
        FRIENDSHIPS = flag("enabled", "Enable manual friend invitations. Existing native subordinate/master alliances are independent.");
        MAX_FRIENDS = integer("maximumFriends", 64, 1, 256,
                "Maximum bilateral friends per player; UUIDs persist across logout and renaming.");
        MAX_REQUESTS = integer("maximumRequests", 8, 1, 32,
                "Maximum pending invitations involving one player; never loads offline entities.");
        REQUEST_DURATION = number("requestDurationSeconds", 60.0D, 1.0D, 600.0D,
                "Time available to accept a single-use friend invitation.");
        REQUEST_COOLDOWN = number("requestCooldownSeconds", 5.0D, 0.25D, 300.0D,
                "Minimum interval between invitation attempts by a player.");
        BUILDER.pop();

        BUILDER.translation(PREFIX + "reserves").push("reserves");
        RESERVE_DURATION = number("durationSeconds", 30.0D, 0.05D, 3600.0D,
                "Temporary energy lifetime. Reserves never alter native EP and cannot be transferred or plundered.");
        RESERVE_CAP = number("capacityPercent", 20.0D, 0.0D, 100.0D,
                "Combined temporary MP/AP capacity as a percentage of the corresponding native maximum.");
        BUILDER.pop();

        // Values below end up at paths such as skills.<virtue path>.enabled and skills.<virtue
        // path>.<feature path>.normal.<key>.
        BUILDER.translation(PREFIX + "skills").push("skills");
        for (Virtue virtue : Virtue.values()) {
            BUILDER.translation(PREFIX + virtue.path()).push(virtue.path());
            // Argument order must match the SkillSettings record components, since all four
            // leading flags share the BooleanValue type and a swap would still compile.
            SKILLS.put(virtue, new SkillSettings(
                    flag("enabled", "Enable acquisition, admin grants, slotting, use and analysis of this skill; disabling retains ownership and allows revocation."),
                    flag("firstPool", "Include this enabled skill in Tensura's initial pool; also requires general.firstPool."),
                    flag("secondPool", "Include this enabled skill in Tensura's second pool; also requires general.secondPool."),
                    flag("greatSagePool", "Include this enabled skill in Great Sage's addon pool; also requires general.greatSagePool and Great Sage."),
                    BUILDER.comment("Maximum mastery for this skill. Default: -1 (inherit Tensura's Unique mastery).",
                                    "Range: -1 to 1000000. Values -1 and 0 inherit; positive values override.",
                                    "Server setting, synchronized to clients. Applies after restarting the world/server. Does not award mastery.")
                            .translation(PREFIX + "maxMastery").worldRestart().defineInRange("maxMastery", -1, -1, 1_000_000),
                    BUILDER.comment("Magicule cost used by native acquisition/learning systems. Default: -1 (inherit Tensura's cost).",
                                    "Range: -1 to 1000000000. Negative values inherit; 0 is free; positive values override.",
                                    "Native admin/reincarnation gifts may bypass acquisition cost. Activation costs are configured below each feature.",
                                    "Server setting, synchronized to clients. Applies after restarting the world/server.")
                            .translation(PREFIX + "acquiringMagiculeCost").worldRestart().defineInRange("acquiringMagiculeCost", -1.0D, -1.0D, 1_000_000_000.0D)
            ));
            // Every feature is scanned for every virtue, and a feature is defined only under the
            // virtue its virtue() returns, so it gets exactly one section.
            for (Feature feature : Feature.values()) {
                if (feature.virtue() != virtue) {
                    continue;
                }
                // Feature sections take their translation key from the feature itself, not from
                // PREFIX.
                BUILDER.translation(feature.nameKey()).push(feature.path());
                ModConfigSpec.BooleanValue featureEnabled = flag("enabled", "Enable this entire feature. Requires the skill, and the native passive toggle for passive features.");
                // One flag is defined per distinct part name, in order of first appearance, so two
                // parameters sharing part "x" yield a single xEnabled switch; parameters with a
                // null part are governed only by the feature switch.
                Map<String, ModConfigSpec.BooleanValue> parts = new LinkedHashMap<>();
                for (MechanicDefaults.Parameter parameter : MechanicDefaults.parameters(feature)) {
                    if (parameter.part() != null && !parts.containsKey(parameter.part())) {
                        parts.put(parameter.part(), flag(parameter.part() + "Enabled",
                                "Enable only this feature's " + parameter.part() + " contribution; dependent values have no effect when false."));
                    }
                }
                // Extra parts add switches for behavior with no numeric parameter; the containsKey
                // check skips names already created above so no key is defined twice in the same
                // section.
                for (String part : extraParts(feature)) {
                    if (!parts.containsKey(part)) {
                        parts.put(part, flag(part + "Enabled", "Enable this feature's " + part + " behavior independently."));
                    }
                }
                // normal and mastered hold the same keys, ranges and descriptions, differing only
                // in defaults, and live in separate subsections so the keys may repeat.
                Map<String, ModConfigSpec.DoubleValue> normal = new LinkedHashMap<>();
                Map<String, ModConfigSpec.DoubleValue> mastered = new LinkedHashMap<>();
                BUILDER.translation(PREFIX + "normal").push("normal");
                for (MechanicDefaults.Parameter parameter : MechanicDefaults.parameters(feature)) {
                    normal.put(parameter.key(), number(parameter.key(), parameter.normal(), parameter.min(), parameter.max(), parameter.purpose()));
                }
                BUILDER.pop();
                BUILDER.translation(PREFIX + "mastered").push("mastered");
                for (MechanicDefaults.Parameter parameter : MechanicDefaults.parameters(feature)) {
                    mastered.put(parameter.key(), number(parameter.key(), parameter.mastered(), parameter.min(), parameter.max(), parameter.purpose()));
                }
                BUILDER.pop();
                // Called before the feature section is popped, so cosmetic values nest inside this
                // feature's section.
                CosmeticConfig.define(BUILDER, feature);
                // Map.copyOf yields immutable maps; their iteration order no longer matters
                // because every value has already been defined.
                FEATURES.put(feature, new FeatureSettings(featureEnabled, Map.copyOf(parts), Map.copyOf(normal), Map.copyOf(mastered)));
                // Pops the feature section, then the virtue section at 145 and the skills section
                // at 147, bringing the builder back to the root before build.
                BUILDER.pop();
            }
            BUILDER.pop();
        }
        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    private Config() {}

    /**
     * Returns an empty array for features that have no extra part.
     */
    private static String[] extraParts(Feature feature) {
        return switch (feature) {
            case PURIFICATION, DAWNS_EMBRACE, MIRACLE_OF_EXISTENCE -> new String[] {"cleansing"};
            case STILLNESS -> new String[] {"counterReserve"};
            case DIVINE_DISTRIBUTION -> new String[] {"deathProtection"};
            case SOUL_BOND -> new String[] {"spiritualHealingShare"};
            case VEIL_OF_HUMBLENESS -> new String[] {"mobConcealment"};
            case SHATTERED_MASK -> new String[] {"illusionSuppression"};
            default -> new String[] {};
        };
    }

    /**
     * Every numeric value receives its purpose plus the same generated lines stating default,
     * range and restart behavior, and is marked worldRestart.
     */
    private static ModConfigSpec.DoubleValue number(String key, double value, double min, double max, String purpose) {
        return BUILDER.comment(purpose, "Default: " + value + ". Range: " + min + " to " + max + ".",
                        "SERVER setting, synchronized to clients. Requires parent feature/part switches where applicable.",
                        "Applies after restarting the world/server. Values are finite; durations use 20 server ticks per second.")
                .translation(PREFIX + key).worldRestart().defineInRange(key, value, min, max);
    }

    /**
     * Same pattern as number for integer-valued settings, without the parent-switch and duration
     * lines.
     */
    private static ModConfigSpec.IntValue integer(String key, int value, int min, int max, String purpose) {
        return BUILDER.comment(purpose, "Default: " + value + ". Integer range: " + min + " to " + max + ".",
                        "SERVER setting, synchronized to clients. Applies after restarting the world/server.")
                .translation(PREFIX + key).worldRestart().defineInRange(key, value, min, max);
    }

    /** Returns the immutable definitions for a feature. */
    public static FeatureSettings feature(Feature feature) {
        // Returns null for a feature that was never defined.
        return FEATURES.get(feature);
    }

    /** Returns whether a feature, its skill switch and global switch are active. */
    public static boolean featureEnabled(Feature feature) {
        // Short-circuits on enabled(virtue), which checks that the spec is loaded first, so the
        // feature flag is never read before load.
        return enabled(feature.virtue()) && FEATURES.get(feature).enabled().get();
    }

    /** Returns whether a named feature contribution is active. */
    public static boolean part(Feature feature, String part) {
        // A disabled feature disables all of its parts, whatever their own flags say.
        if (!featureEnabled(feature)) {
            return false;
        }
        ModConfigSpec.BooleanValue flag = FEATURES.get(feature).parts().get(part);
        // A part name without a defined flag counts as enabled: part(f, "unknown") returns true
        // whenever f itself is enabled.
        return flag == null || flag.get();
    }

    /** Returns a named value only when its feature and contribution are active. */
    public static double value(Feature feature, String key, boolean mastered) {
        // Disabled features yield 0 instead of their configured value, so callers read "off" as a
        // zero contribution.
        if (!featureEnabled(feature)) {
            return 0.0D;
        }
        FeatureSettings settings = FEATURES.get(feature);
        MechanicDefaults.Parameter definition = MechanicDefaults.parameter(feature, key);
        // Gates on the parameter's part only when the parameter is known and names one; a part
        // switch set to false forces 0 even when the value is configured.
        if (definition != null && definition.part() != null && !part(feature, definition.part())) {
            return 0.0D;
        }
        // The mastered flag selects which subsection's value is returned; both maps share the same
        // keys.
        ModConfigSpec.DoubleValue parameter = (mastered ? settings.mastered() : settings.normal()).get(key);
        // An unknown key throws only when the feature and its part are on; when the feature is
        // off, the early return yields 0 even for a mistyped key.
        if (parameter == null) {
            throw new IllegalArgumentException("Undefined mechanic parameter " + feature + "." + key);
        }
        return parameter.get();
    }

    /** Converts a configured duration into whole Minecraft ticks, rounding up. */
    public static int ticks(double seconds) {
        // Negative input clamps to 0, fractions round up and the result is capped at
        // Integer.MAX_VALUE: 1.01 s gives ceil(20.2) = 21 ticks and 3600 s gives 72000; NaN passes
        // through max and ceil and converts to 0.
        return (int) Math.min(Integer.MAX_VALUE, Math.ceil(Math.max(0.0D, seconds) * 20.0D));
    }

    /**
     * Every switch defaults to true and is marked worldRestart.
     */
    private static ModConfigSpec.BooleanValue flag(String key, String purpose) {
        return BUILDER.comment(purpose, "Default: true. Allowed values: true, false. Requires the global and individual skill switches.",
                        "Server setting, synchronized to clients. Applies after restarting the world/server.")
                .translation(PREFIX + key).worldRestart().define(key, true);
    }

    public static SkillSettings settings(Virtue virtue) {
        return SKILLS.get(virtue);
    }

    /** Returns whether the config is loaded and both the global and the skill's switch are on. */
    public static boolean enabled(Virtue virtue) {
        // isLoaded is checked first, so before the server spec loads every virtue counts as
        // disabled and no value is read.
        return SPEC.isLoaded() && ENABLED.get() && settings(virtue).enabled().get();
    }

    public static boolean inPool(Virtue virtue, Pool pool) {
        // A skill joins a pool only when it is enabled and both the global pool flag and its own
        // pool flag are true.
        if (!enabled(virtue)) {
            return false;
        }
        SkillSettings settings = settings(virtue);
        return switch (pool) {
            case FIRST -> FIRST_POOL.get() && settings.firstPool().get();
            case SECOND -> SECOND_POOL.get() && settings.secondPool().get();
            case GREAT_SAGE -> GREAT_SAGE_POOL.get() && settings.greatSagePool().get();
        };
    }

    /**
     * Reads every configured value once when this spec is loaded.
     */
    public static void onLoading(ModConfigEvent.Loading event) {
        // The listener sits on the mod bus and sees loading events for other specs too; it returns
        // for any spec but this one.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }
        // Results are discarded; the calls only read each defined value once when this spec loads.
        ENABLED.get();
        FIRST_POOL.get();
        SECOND_POOL.get();
        GREAT_SAGE_POOL.get();
        DAMAGE_REDUCTION_CAP.get();
        AREA_TARGET_LIMIT.get();
        EFFECT_TARGET_LIMIT.get();
        ACTIVE_AREA_LIMIT.get();
        JOBS_PER_TICK.get();
        VISUAL_STATE_LIMIT.get();
        PASSIVE_MASTERY_INTERVAL.get();
        VISUALS.get();
        SOUNDS.get();
        ABILITY_FEEDBACK.get();
        FRIENDSHIPS.get();
        MAX_FRIENDS.get();
        MAX_REQUESTS.get();
        REQUEST_DURATION.get();
        REQUEST_COOLDOWN.get();
        RESERVE_DURATION.get();
        RESERVE_CAP.get();
        SKILLS.values().forEach(settings -> {
            settings.enabled().get();
            settings.firstPool().get();
            settings.secondPool().get();
            settings.greatSagePool().get();
            settings.maxMastery().get();
            settings.acquiringMagiculeCost().get();
        });
        // Runs between the skill and feature reads, after all general, friendship and reserve
        // values have been read.
        CosmeticConfig.cache();
        FEATURES.values().forEach(settings -> {
            settings.enabled().get();
            settings.parts().values().forEach(ModConfigSpec.ConfigValue::get);
            settings.normal().values().forEach(ModConfigSpec.ConfigValue::get);
            settings.mastered().values().forEach(ModConfigSpec.ConfigValue::get);
        });
    }

    /**
     * Selects which global and per-skill pool flag pair inPool checks.
     */
    public enum Pool { FIRST, SECOND, GREAT_SAGE }

    /**
     * Per-virtue handles to live config values; callers read the current setting with get().
     */
    public record SkillSettings(ModConfigSpec.BooleanValue enabled, ModConfigSpec.BooleanValue firstPool,
                                ModConfigSpec.BooleanValue secondPool, ModConfigSpec.BooleanValue greatSagePool,
                                ModConfigSpec.IntValue maxMastery,
                                ModConfigSpec.DoubleValue acquiringMagiculeCost) {
    }

    /**
     * parts is keyed by part name, normal and mastered by parameter key; all three are immutable
     * copies made in the static block.
     */
    public record FeatureSettings(ModConfigSpec.BooleanValue enabled,
                                  Map<String, ModConfigSpec.BooleanValue> parts,
                                  Map<String, ModConfigSpec.DoubleValue> normal,
                                  Map<String, ModConfigSpec.DoubleValue> mastered) {
    }
}
