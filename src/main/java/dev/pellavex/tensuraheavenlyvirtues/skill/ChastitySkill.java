/*
 * Defines the Chastity unique skill by giving the shared base its virtue and three modes, whose
 * order fixes each mode's index.
 */
package dev.pellavex.tensuraheavenlyvirtues.skill;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

public final class ChastitySkill extends HeavenlyVirtueSkill {
    public ChastitySkill() {
        super(Virtue.CHASTITY,
                Feature.PURIFICATION,
                Feature.SACRED_LANCE,
                Feature.IMMACULATE_DOMAIN);
    }
}
