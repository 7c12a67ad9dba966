/*
 * Lists every configurable feature, grouped by the Virtue it belongs to. Each entry carries that
 * virtue, a camelCase path, an active flag and a masteryOnly flag. CosmeticConfig reads virtue()
 * for default colors and sound pitch. nameKey() builds a translation key from path. Each group has
 * five entries, except Humility, which has six.
 */
package dev.pellavex.tensuraheavenlyvirtues.config;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;

/** Every individually configured outcome or mechanic. */
public enum Feature {
    /**
     * Arguments are virtue, path, active, masteryOnly. In every group the first two entries are
     * neither active nor mastery-only, and the mastery-only entries come last.
     */
    EQUAL_STANDING(Virtue.HUMILITY, "equalStanding", false, false),
    UNSHAKEN_IDENTITY(Virtue.HUMILITY, "unshakenIdentity", false, false),
    EGO_SUPPRESSION(Virtue.HUMILITY, "egoSuppression", true, false),
    EQUILIBRIUM_FIELD(Virtue.HUMILITY, "equilibriumField", true, false),
    /**
     * Humility is the only group with two mastery-only entries.
     */
    FINAL_EQUALITY(Virtue.HUMILITY, "finalEquality", true, true),
    MERCY(Virtue.HUMILITY, "mercy", true, true),

    BENEVOLENT_SOUL(Virtue.CHARITY, "benevolentSoul", false, false),
    SELFLESS_PROTECTION(Virtue.CHARITY, "selflessProtection", false, false),
    GIFT_OF_ABUNDANCE(Virtue.CHARITY, "giftOfAbundance", true, false),
    SANCTUARY_COVENANT(Virtue.CHARITY, "sanctuaryCovenant", true, false),
    DIVINE_DISTRIBUTION(Virtue.CHARITY, "divineDistribution", true, true),

    PURE_VESSEL(Virtue.CHASTITY, "pureVessel", false, false),
    SACRED_ESSENCE(Virtue.CHASTITY, "sacredEssence", false, false),
    PURIFICATION(Virtue.CHASTITY, "purification", true, false),
    SACRED_LANCE(Virtue.CHASTITY, "sacredLance", true, false),
    IMMACULATE_DOMAIN(Virtue.CHASTITY, "immaculateDomain", true, true),

    EMPATHIC_RESONANCE(Virtue.KINDNESS, "empathicResonance", false, false),
    BENEVOLENT_WILL(Virtue.KINDNESS, "benevolentWill", false, false),
    SOUL_BOND(Virtue.KINDNESS, "soulBond", true, false),
    MERCIFUL_ACCORD(Virtue.KINDNESS, "mercifulAccord", true, false),
    COLLECTIVE_MIRACLE(Virtue.KINDNESS, "collectiveMiracle", true, true),

    PERFECT_EFFICIENCY(Virtue.TEMPERANCE, "perfectEfficiency", false, false),
    CONTROLLED_METABOLISM(Virtue.TEMPERANCE, "controlledMetabolism", false, false),
    MEASURED_FLOW(Virtue.TEMPERANCE, "measuredFlow", true, false),
    ABSTINENCE_BARRIER(Virtue.TEMPERANCE, "abstinenceBarrier", true, false),
    ABSOLUTE_EQUILIBRIUM(Virtue.TEMPERANCE, "absoluteEquilibrium", true, true),

    UNBREAKABLE_RESOLVE(Virtue.PATIENCE, "unbreakableResolve", false, false),
    CALM_MIND(Virtue.PATIENCE, "calmMind", false, false),
    STILLNESS(Virtue.PATIENCE, "stillness", true, false),
    RETRIBUTION(Virtue.PATIENCE, "retribution", true, false),
    END_OF_FURY(Virtue.PATIENCE, "endOfFury", true, true),

    RELENTLESS_EFFORT(Virtue.DILIGENCE, "relentlessEffort", false, false),
    TIRELESS_BODY(Virtue.DILIGENCE, "tirelessBody", false, false),
    UNRELENTING_STRIDE(Virtue.DILIGENCE, "unrelentingStride", true, false),
    PERFECT_EXECUTION(Virtue.DILIGENCE, "perfectExecution", true, false),
    THOUSANDFOLD_ENDEAVOR(Virtue.DILIGENCE, "thousandfoldEndeavor", true, true),

    UNBROKEN_SPIRIT(Virtue.JOY, "unbrokenSpirit", false, false),
    RADIANT_EXISTENCE(Virtue.JOY, "radiantExistence", false, false),
    DAWNS_EMBRACE(Virtue.JOY, "dawnsEmbrace", true, false),
    LIGHT_OF_CELEBRATION(Virtue.JOY, "lightOfCelebration", true, false),
    /**
     * This is the only mastery-only entry whose active flag is false.
     */
    MIRACLE_OF_EXISTENCE(Virtue.JOY, "miracleOfExistence", false, true),

    CONCEALED_EXISTENCE(Virtue.MODESTY, "concealedExistence", false, false),
    TRUE_IDENTITY(Virtue.MODESTY, "trueIdentity", false, false),
    VEIL_OF_HUMBLENESS(Virtue.MODESTY, "veilOfHumbleness", true, false),
    SHATTERED_MASK(Virtue.MODESTY, "shatteredMask", true, false),
    /**
     * The semicolon ends the constants. CosmeticConfig reads the virtue's ordinal, not this
     * enum's, so reordering these entries leaves the default pitches unchanged.
     */
    NAMELESS_EXISTENCE(Virtue.MODESTY, "namelessExistence", true, true);

    private final Virtue virtue;
    /**
     * path forms the translation key, so two features sharing a path would share a display name.
     */
    private final String path;
    private final boolean active;
    private final boolean masteryOnly;

    Feature(Virtue virtue, String path, boolean active, boolean masteryOnly) {
        this.virtue = virtue;
        this.path = path;
        this.active = active;
        this.masteryOnly = masteryOnly;
    }

    public Virtue virtue() { return virtue; }
    public String path() { return path; }
    public boolean active() { return active; }
    public boolean masteryOnly() { return masteryOnly; }
    /**
     * For example, SOUL_BOND gives "tensuraheavenlyvirtues.feature.soulBond".
     */
    public String nameKey() { return "tensuraheavenlyvirtues.feature." + path; }
}
