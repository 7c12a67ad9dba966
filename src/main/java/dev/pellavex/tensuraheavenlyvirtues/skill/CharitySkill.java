/*
 * Defines the Charity unique skill by giving the shared base its virtue and three modes, whose
 * order fixes each mode's index.
 */
package dev.pellavex.tensuraheavenlyvirtues.skill;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

public final class CharitySkill extends HeavenlyVirtueSkill {
    public CharitySkill() {
        super(Virtue.CHARITY,
                Feature.GIFT_OF_ABUNDANCE,
                Feature.SANCTUARY_COVENANT,
                Feature.DIVINE_DISTRIBUTION);
    }
}
