/*
 * Defines the Patience unique skill by giving the shared base its virtue and three modes, whose
 * order fixes each mode's index.
 */
package dev.pellavex.tensuraheavenlyvirtues.skill;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

public final class PatienceSkill extends HeavenlyVirtueSkill {
    public PatienceSkill() {
        super(Virtue.PATIENCE,
                Feature.STILLNESS,
                Feature.RETRIBUTION,
                Feature.END_OF_FURY);
    }
}
