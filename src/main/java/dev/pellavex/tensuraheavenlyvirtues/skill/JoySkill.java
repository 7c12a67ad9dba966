/*
 * Defines the Joy unique skill by giving the shared base its virtue and two modes, so scrolling
 * toggles between them.
 */
package dev.pellavex.tensuraheavenlyvirtues.skill;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

public final class JoySkill extends HeavenlyVirtueSkill {
    public JoySkill() {
        super(Virtue.JOY,
                Feature.DAWNS_EMBRACE,
                Feature.LIGHT_OF_CELEBRATION);
    }
}
