/*
 * Blocks interactions with disabled heavenly-virtue skills by adding listeners to ManasCore and
 * Tensura skill events. Each listener passes its skill instance to interaction, which interrupts
 * the event with false when the skill is disabled and passes it on otherwise, so other skills and
 * enabled virtues continue unaffected. Ownership and stored skill data are left unchanged.
 */
package dev.pellavex.tensuraheavenlyvirtues;

import dev.architectury.event.EventResult;
import dev.pellavex.tensuraheavenlyvirtues.skill.HeavenlyVirtueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

/** Fails closed for individually disabled virtues without touching stored data. */
public final class SkillGuards {
    private SkillGuards() {}

    /** Rejects interaction only for configured heavenly-virtue skills. */
    public static boolean disabled(ManasSkillInstance instance) {
        // Null instances and skills of other types are never blocked; a heavenly-virtue skill is
        // blocked whenever Config.enabled is false, which includes the time before the server
        // config has loaded.
        return instance != null
                && instance.getSkill() instanceof HeavenlyVirtueSkill skill
                && !Config.enabled(skill.virtue());
    }

    private static EventResult interaction(ManasSkillInstance instance) {
        // interruptFalse stops the event with a false result; pass lets it continue to other
        // listeners.
        return disabled(instance) ? EventResult.interruptFalse() : EventResult.pass();
    }

    /** Registers cancellable guards at every relevant skill boundary. */
    public static void register() {
        // Some events pass the instance directly while others pass a holder read with get(), and
        // both paths end in the same check.
        SkillEvents.UNLOCK_SKILL.register((instance, owner, message) -> interaction(instance));
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, mode, key) -> interaction(instance.get()));
        SkillEvents.TOGGLE_SKILL.register((instance, owner) -> interaction(instance.get()));
        SkillEvents.SKILL_SCROLL.register((instance, owner, mode, amount) -> interaction(instance.get()));
        TensuraSkillEvents.SKILL_LEARNING.register((instance, owner, mode, cost, amount) -> interaction(instance));
        TensuraSkillEvents.ABILITY_EQUIP.register((owner, instance, slot, mode, set) -> interaction(instance.get()));
    }
}
