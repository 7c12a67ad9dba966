/*
 * Defines the Temperance unique skill with three modes; its Absolute Equilibrium mode gets the
 * base class's special cooldown handling.
 */
package dev.pellavex.tensuraheavenlyvirtues.skill;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

public final class TemperanceSkill extends HeavenlyVirtueSkill {
    public TemperanceSkill() {
        super(Virtue.TEMPERANCE,
                Feature.MEASURED_FLOW,
                Feature.ABSTINENCE_BARRIER,
                Feature.ABSOLUTE_EQUILIBRIUM);
    }
}
