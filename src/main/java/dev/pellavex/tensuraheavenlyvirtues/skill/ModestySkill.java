/*
 * Defines the Modesty unique skill by giving the shared base its virtue and three modes, whose
 * order fixes each mode's index.
 */
package dev.pellavex.tensuraheavenlyvirtues.skill;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

public final class ModestySkill extends HeavenlyVirtueSkill {
    public ModestySkill() {
        super(Virtue.MODESTY,
                Feature.VEIL_OF_HUMBLENESS,
                Feature.SHATTERED_MASK,
                Feature.NAMELESS_EXISTENCE);
    }
}
