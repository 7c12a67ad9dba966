/*
 * Defines the Kindness unique skill by giving the shared base its virtue and three modes, whose
 * order fixes each mode's index.
 */
package dev.pellavex.tensuraheavenlyvirtues.skill;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

public final class KindnessSkill extends HeavenlyVirtueSkill {
    public KindnessSkill() {
        super(Virtue.KINDNESS,
                Feature.SOUL_BOND,
                Feature.MERCIFUL_ACCORD,
                Feature.COLLECTIVE_MIRACLE);
    }
}
