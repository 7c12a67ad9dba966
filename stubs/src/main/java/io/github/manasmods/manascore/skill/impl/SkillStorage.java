// Stand-in for ManasCore's SkillStorage: the skills one entity has learned.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class SkillStorage {
    private final WeakReference<LivingEntity> owner;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();

    public SkillStorage(LivingEntity owner) { this.owner = new WeakReference<>(owner); }

    public LivingEntity getOwner() { return owner.get(); }

    public Optional<ManasSkillInstance> getSkill(ResourceLocation id) { return Optional.ofNullable(skills.get(id)); }
    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        ResourceLocation id = skill.getRegistryName();
        return id == null ? Optional.empty() : getSkill(id);
    }
    public Collection<ManasSkillInstance> getLearnedSkills() { return List.copyOf(skills.values()); }
    /** Instances whose skill key is being held (can be empty). */
    public List<ManasSkillInstance> getHeldSkills() {
        LivingEntity holder = getOwner();
        return holder == null ? List.of() : TickingSkill.getHeldSkills(holder).stream()
                .map(skill -> getSkill(skill).orElse(null)).filter(instance -> instance != null).toList();
    }

    public boolean learnSkill(ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        return skill != null && learnSkill(skill);
    }
    public boolean learnSkill(ManasSkill skill) { return learnSkill(skill.createDefaultInstance(), null); }
    public boolean learnSkill(ManasSkillInstance instance) { return learnSkill(instance, null); }

    /** Posts UNLOCK_SKILL (cancelled: not learned), stores the instance, then calls the skill's onLearnSkill. */
    public boolean learnSkill(ManasSkillInstance instance, MutableComponent message) {
        LivingEntity holder = getOwner();
        ResourceLocation id = instance.getSkillId();
        if (holder == null || id == null || skills.containsKey(id)
                || SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(instance, holder, message).isFalse()) return false;
        instance.setOwningStorage(this);
        skills.put(id, instance);
        instance.getSkill().onLearnSkill(instance, holder);
        if (message != null && holder instanceof ServerPlayer player) player.sendSystemMessage(message);
        return true;
    }

    /** Puts back a saved instance, as loading the owner's data does (no events, no onLearnSkill). */
    public void load(ManasSkillInstance instance) {
        instance.setOwningStorage(this);
        skills.put(instance.getSkillId(), instance);
    }

    /** Removes the skill (ending a hold and its modifiers), then calls the skill's onForgetSkill. */
    public void forgetSkill(ResourceLocation id, MutableComponent message) {
        ManasSkillInstance instance = skills.remove(id);
        LivingEntity holder = getOwner();
        if (instance == null || holder == null) return;
        if (TickingSkill.removeTickingSkill(holder, instance.getSkill())) instance.getSkill().removeAttributeModifiers(instance, holder, -1);
        instance.getSkill().onForgetSkill(instance, holder);
        instance.setOwningStorage(null);
        if (message != null && holder instanceof ServerPlayer player) player.sendSystemMessage(message);
    }

    /** One server tick (second: a whole second passed): cooldowns, onTick of skills that tick, held skills. */
    public void tick(LivingEntity holder, boolean second) {
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (second) instance.decreaseCoolDowns();
            if (instance.getSkill().canTick(instance, holder)) instance.onTick(holder);
        }
        TickingSkill.tick(holder, this);
    }
}
