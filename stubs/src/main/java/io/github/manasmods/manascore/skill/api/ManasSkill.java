// Stand-in for ManasCore's ManasSkill: a registered skill type with modes, mastery, held modifiers and key hooks.
package io.github.manasmods.manascore.skill.api;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ManasSkill {
    /** Modifiers put on the holder while the skill key is held (see TickingSkill). */
    protected final Map<Holder<Attribute>, AttributeTemplate> attributeModifiers = new HashMap<>();

    public record AttributeTemplate(ResourceLocation id, double amount, AttributeModifier.Operation operation) {}

    /** Null until the skill is in SkillAPI.getSkillRegistry(). */
    public ResourceLocation getRegistryName() {
        return SkillAPI.getSkillRegistry().getKey(this);
    }

    public ManasSkillInstance createDefaultInstance() {
        return new ManasSkillInstance(this);
    }

    public void addHeldAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeTemplate(id, amount, operation));
    }

    /** Takes this skill's held modifiers off the holder; id is the key number that held it. */
    public void removeAttributeModifiers(ManasSkillInstance instance, LivingEntity holder, int id) {
        attributeModifiers.forEach((attribute, template) -> holder.getAttribute(attribute).removeModifier(template.id()));
    }

    public int getMaxMastery() { return 100; }

    // Gates and hooks ManasCore calls; subclasses override.
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity owner, int mode) {
        return instance.getMastery() >= 0 && (!instance.onCoolDown(mode) || canIgnoreCoolDown(instance, owner, mode));
    }
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity owner) {}
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {}
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity owner) {}
    public void onRelease(ManasSkillInstance instance, LivingEntity owner, int heldTicks, int keyNumber, int mode) {}
    /** Returns whether the skill keeps being held. */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity owner, int heldTicks, int mode) { return true; }
    public void onTick(ManasSkillInstance instance, LivingEntity owner) {}

    // The 18 members the project declares itself (same signatures, non-final).
    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }
    public MutableComponent getSkillDescription() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "skill.unknown.description" : id.getNamespace() + ".skill." + id.getPath() + ".description");
    }
    public int getModes(ManasSkillInstance instance) { return 1; }
    /** The mode after currentMode, wrapping; -1 when there is no other mode. */
    public int nextMode(LivingEntity owner, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int modes = getModes(instance);
        return modes <= 1 ? -1 : Math.floorMod(currentMode + (reverse ? -1 : 1), modes);
    }
    public int getCachedMaxMastery() { return getMaxMastery(); }
    public double getCachedAcquiringMpCost() { return 0; }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity owner) { return false; }
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity owner, int mode) { return false; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity owner) { return false; }
    public boolean canScroll(ManasSkillInstance instance, LivingEntity owner, int mode) { return getModes(instance) > 1; }
    /** Ticks the key may be held; 0 ends a hold on its first tick. */
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity owner) { return 0; }
    public String getModeId(ManasSkillInstance instance, int mode) { return Integer.toString(mode); }
    public Component getModeName(ManasSkillInstance instance, int mode) {
        ResourceLocation id = getRegistryName();
        return Component.translatable((id == null ? "skill.unknown" : id.getNamespace() + ".skill." + id.getPath()) + ".mode." + getModeId(instance, mode));
    }
    public double getMagiculeCost(LivingEntity owner, ManasSkillInstance instance, int mode) { return 0; }
    public double getAuraCost(LivingEntity owner, ManasSkillInstance instance, int mode) { return 0; }
    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int mode) {}
    public void onToggleOn(ManasSkillInstance instance, LivingEntity owner) {}
    public void onToggleOff(ManasSkillInstance instance, LivingEntity owner) {}
}
