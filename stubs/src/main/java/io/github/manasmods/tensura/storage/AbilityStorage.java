// Stand-in for Tensura's ability storage: skill slots in presets, one preset active.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.lang.ref.WeakReference;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class AbilityStorage {
    public static final int PRESETS = 3;
    public static final int SLOTS = 9;

    public record Slot(ResourceLocation skill, int mode) {}

    private final WeakReference<LivingEntity> owner;
    private final Slot[][] presets = new Slot[PRESETS][SLOTS];
    private int activePreset;

    public AbilityStorage(LivingEntity owner) { this.owner = new WeakReference<>(owner); }

    public int getActivePreset() { return activePreset; }
    public void setActivePreset(int preset) { activePreset = Math.floorMod(preset, PRESETS); }
    public Slot getSlot(int slot) { return presets[activePreset][slot]; }

    /**
     * Puts a learned skill's mode in a slot of the active preset (null instance: empties it). Posts ABILITY_EQUIP
     * (cancelled: nothing changes); a Tensura skill must also allow interaction and slotting of that mode.
     */
    public boolean equip(int slot, ManasSkillInstance instance, int mode) {
        LivingEntity holder = owner.get();
        if (holder == null || slot < 0 || slot >= SLOTS) return false;
        Changeable<ManasSkillInstance> changed = Changeable.of(instance);
        if (TensuraSkillEvents.ABILITY_EQUIP.invoker().equip(holder, changed, slot, mode, activePreset).isFalse()) return false;
        ManasSkillInstance equipped = changed.get();
        if (equipped != null && equipped.getSkill() instanceof Skill skill
                && !(skill.canInteractSkill(equipped, holder) && skill.canBeSlotted(equipped, holder, mode))) return false;
        presets[activePreset][slot] = equipped == null ? null : new Slot(equipped.getSkillId(), mode);
        return true;
    }

    public boolean isAbilityInActivePreset(ManasSkill skill) {
        ResourceLocation id = skill.getRegistryName();
        for (Slot slot : presets[activePreset]) if (slot != null && Objects.equals(slot.skill(), id)) return true;
        return false;
    }
}
