/*
 * Defines the Humility unique skill by giving the shared base its virtue and four modes, whose
 * order fixes each mode's index.
 */
package dev.pellavex.tensuraheavenlyvirtues.skill;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

public final class HumilitySkill extends HeavenlyVirtueSkill {
    public HumilitySkill() {
        super(Virtue.HUMILITY,
                Feature.EGO_SUPPRESSION,
                Feature.EQUILIBRIUM_FIELD,
                Feature.FINAL_EQUALITY,
                Feature.MERCY);
    }
}
