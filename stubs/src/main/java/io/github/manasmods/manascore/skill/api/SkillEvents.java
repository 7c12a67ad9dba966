// Stand-in for ManasCore's SkillEvents: posted by the skill storage and instances; interruptFalse() cancels.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public final class SkillEvents {
    /** SkillStorage.learnSkill; cancelled leaves the skill unlearned. */
    public static final Event<UnlockSkill> UNLOCK_SKILL = EventFactory.createEventResult();
    /** ManasSkillInstance.onPressed; cancelled skips the skill's onPressed. */
    public static final Event<ActivateSkill> ACTIVATE_SKILL = EventFactory.createEventResult();
    /** ManasSkillInstance.setToggled; cancelled keeps the toggle state. */
    public static final Event<ToggleSkill> TOGGLE_SKILL = EventFactory.createEventResult();
    /** ManasSkillInstance.scrollMode; cancelled keeps the mode. */
    public static final Event<SkillScroll> SKILL_SCROLL = EventFactory.createEventResult();

    private SkillEvents() {}

    public interface UnlockSkill {
        EventResult unlockSkill(ManasSkillInstance instance, LivingEntity owner, MutableComponent message);
    }

    public interface ActivateSkill {
        EventResult activateSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner, int mode, int keyNumber);
    }

    public interface ToggleSkill {
        EventResult toggleSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner);
    }

    public interface SkillScroll {
        /** delta is +1 forward, -1 in reverse. */
        EventResult scroll(Changeable<ManasSkillInstance> instance, LivingEntity owner, int mode, int delta);
    }
}
