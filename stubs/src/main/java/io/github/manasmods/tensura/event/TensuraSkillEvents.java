// Stand-in for Tensura's TensuraSkillEvents: skill learning, ability slotting and skill plunder; interruptFalse() cancels.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraSkillEvents {
    /** SkillHelper.learnSkill. */
    public static final Event<SkillLearning> SKILL_LEARNING = EventFactory.createEventResult();
    /** AbilityStorage.equip. */
    public static final Event<AbilityEquip> ABILITY_EQUIP = EventFactory.createEventResult();
    /** SkillHelper.plunderSkill (theft or copy of another entity's skill). */
    public static final Event<SkillPlunder> SKILL_PLUNDER = EventFactory.createEventResult();

    private TensuraSkillEvents() {}

    public interface SkillLearning {
        EventResult learn(ManasSkillInstance instance, LivingEntity owner, int removeTime, double cost, MutableComponent message);
    }

    public interface AbilityEquip {
        EventResult equip(LivingEntity owner, Changeable<ManasSkillInstance> instance, int slot, int mode, int preset);
    }

    public interface SkillPlunder {
        /** theft: the victim loses the skill; otherwise it is copied. */
        EventResult plunder(Entity victim, Entity source, boolean theft, ManasSkillInstance skill);
    }
}
