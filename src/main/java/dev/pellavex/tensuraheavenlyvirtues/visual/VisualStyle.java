/*
 * Maps each Feature to the style its visual is drawn with and each Virtue to two RGB colours, and
 * ranks styles for eviction and entity cleanup in the timeline.
 */
package dev.pellavex.tensuraheavenlyvirtues.visual;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

/** Visual category of a visual packet. */
public enum VisualStyle {
    SIGIL, AURA, SHIELD, FIELD, BEAM, TETHER, IMPACT, STACKS, TRAIL, VEIL, PILLAR, SLASH, WAVE;

    /**
     * There is no default branch, so adding a Feature constant without a case here stops
     * compilation.
     */
    public static VisualStyle feature(Feature feature){return switch(feature){
        case EGO_SUPPRESSION, CALM_MIND, TIRELESS_BODY, PERFECT_EFFICIENCY, CONTROLLED_METABOLISM,
             PURE_VESSEL, EQUAL_STANDING, MERCY, UNSHAKEN_IDENTITY, MERCIFUL_ACCORD -> SIGIL;
        case MEASURED_FLOW, BENEVOLENT_WILL, RADIANT_EXISTENCE, PERFECT_EXECUTION, ABSOLUTE_EQUILIBRIUM,
             BENEVOLENT_SOUL -> AURA;
        case SOUL_BOND, EMPATHIC_RESONANCE,
             GIFT_OF_ABUNDANCE, DIVINE_DISTRIBUTION -> TETHER;
        case SACRED_LANCE, COLLECTIVE_MIRACLE -> BEAM;
        case UNBREAKABLE_RESOLVE, RELENTLESS_EFFORT -> STACKS;
        case PURIFICATION, END_OF_FURY, DAWNS_EMBRACE, LIGHT_OF_CELEBRATION, MIRACLE_OF_EXISTENCE -> WAVE;
        case RETRIBUTION, SHATTERED_MASK, SACRED_ESSENCE -> IMPACT;
        case UNBROKEN_SPIRIT, STILLNESS, ABSTINENCE_BARRIER, SELFLESS_PROTECTION -> SHIELD;
        case TRUE_IDENTITY, CONCEALED_EXISTENCE, VEIL_OF_HUMBLENESS, NAMELESS_EXISTENCE -> VEIL;
        case EQUILIBRIUM_FIELD, SANCTUARY_COVENANT, IMMACULATE_DOMAIN -> FIELD;
        case FINAL_EQUALITY -> PILLAR;
        case UNRELENTING_STRIDE -> TRAIL;
        case THOUSANDFOLD_ENDEAVOR -> SLASH;
    };}

    /**
     * Colours are 24-bit RGB with no alpha byte; accent supplies the paired second colour for the
     * same Virtue.
     */
    public static int primary(Virtue virtue){return switch(virtue){
        case HUMILITY->0xA8DBF0;case CHARITY->0xFFD46B;case CHASTITY->0xFFF5CC;case KINDNESS->0xF6A5CF;
        case TEMPERANCE->0x59E5D0;case PATIENCE->0xAA91EF;case DILIGENCE->0x62BCFF;case JOY->0xFFCD78;case MODESTY->0xB9B7DF;};}
    public static int accent(Virtue virtue){return switch(virtue){
        case HUMILITY->0xF4F5FA;case CHARITY->0x66DFAA;case CHASTITY->0xE8C561;case KINDNESS->0x9CEAD7;
        case TEMPERANCE->0xB28BEA;case PATIENCE->0x456BAF;case DILIGENCE->0xFFC16B;case JOY->0xFFA0B3;case MODESTY->0x706CAD;};}
    /**
     * Entries with fixed styles survive VisualTimeline.forget when their source or target entity
     * goes away; the others are dropped with that entity.
     */
    public boolean fixed(){return this==FIELD||this==BEAM||this==IMPACT||this==PILLAR||this==SLASH||this==WAVE;}
    /**
     * Lower numbers are kept longer, because the timeline evicts the highest number first: a FIELD
     * newcomer may displace any entry, while a priority-2 newcomer may only displace other
     * priority-2 entries.
     */
    public int priority(){return this==FIELD?0:this==BEAM||this==SHIELD||this==STACKS?1:2;}
}
