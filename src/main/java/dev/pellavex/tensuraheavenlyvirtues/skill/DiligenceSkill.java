/*
 * Defines the Diligence unique skill by giving the shared base its virtue and three modes, whose
 * order fixes each mode's index.
 */
package dev.pellavex.tensuraheavenlyvirtues.skill;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

public final class DiligenceSkill extends HeavenlyVirtueSkill {
    public DiligenceSkill() {
        super(Virtue.DILIGENCE,
                Feature.UNRELENTING_STRIDE,
                Feature.PERFECT_EXECUTION,
                Feature.THOUSANDFOLD_ENDEAVOR);
    }
}
