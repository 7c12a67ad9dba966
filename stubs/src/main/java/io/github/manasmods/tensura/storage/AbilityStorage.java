// Stand-in for Tensura's ability storage: the skill slots of the active preset (here always the first).
package io.github.manasmods.tensura.storage;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class AbilityStorage {
    public static final int SLOTS = 9;

    private final WeakReference<LivingEntity> owner;
    /** The skill id in each slot, or null. */
    private final ResourceLocation[] slots = new ResourceLocation[SLOTS];

    public AbilityStorage(LivingEntity owner) { this.owner = new WeakReference<>(owner); }

    /**
     * Puts a learned skill's mode in a slot (null instance: empties it). Posts ABILITY_EQUIP
     * (cancelled: nothing changes); a Tensura skill must also allow interaction and slotting of that mode.
     */
    public boolean equip(int slot, ManasSkillInstance instance, int mode) {
        LivingEntity holder = owner.get();
        if (holder == null || slot < 0 || slot >= SLOTS) return false;
        Changeable<ManasSkillInstance> changed = Changeable.of(instance);
        if (TensuraSkillEvents.ABILITY_EQUIP.invoker().equip(holder, changed, slot, mode, 0).isFalse()) return false;
        ManasSkillInstance equipped = changed.get();
        if (equipped != null && equipped.getSkill() instanceof Skill skill
                && !(skill.canInteractSkill(equipped, holder) && skill.canBeSlotted(equipped, holder, mode))) return false;
        slots[slot] = equipped == null ? null : equipped.getSkillId();
        return true;
    }

    public boolean isAbilityInActivePreset(ManasSkill skill) {
        ResourceLocation id = skill.getRegistryName();
        return id != null && Arrays.asList(slots).contains(id);
    }
}
