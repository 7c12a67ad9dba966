/*
 * Shared base for the virtue skills: each subclass passes its virtue and an ordered list of
 * features, and a feature's position in that list is the mode number that every mode hook maps
 * back to a feature. Availability combines the config switch for the virtue or feature,
 * non-negative mastery, and being mastered for mastery-only features, before the parent skill's
 * own checks run. Casting, toggling and mastering on the server hand off to the owner's
 * VirtueRuntime. Before slotting or activation checks, the instance's cooldown list is resized to
 * the mode count, so cooldown slots line up with mode indexes.
 */
package dev.pellavex.tensuraheavenlyvirtues.skill;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.config.MechanicDefaults;
import dev.pellavex.tensuraheavenlyvirtues.runtime.SkillCooldowns;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueRuntime;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public abstract class HeavenlyVirtueSkill extends Skill {
    private final Virtue virtue;
    /**
     * The constructor stores a clone, so later changes to the caller's array cannot reorder or
     * resize the modes.
     */
    private final Feature[] modes;
    private final ResourceLocation icon;

    protected HeavenlyVirtueSkill(Virtue virtue, Feature... modes) {
        super(SkillType.UNIQUE);
        this.virtue = virtue;
        // The icon path comes from the virtue's path: a path of x gives textures/skill/x.png in
        // this mod's namespace.
        this.icon = ResourceLocation.fromNamespaceAndPath("tensuraheavenlyvirtues", "textures/skill/" + virtue.path() + ".png");
        this.modes = modes.clone();
    }

    public final Virtue virtue() {
        return this.virtue;
    }

    /**
     * Returns null instead of throwing for an out-of-range index, and callers such as available,
     * getModeId and the cost getters check for that null.
     */
    public final Feature mode(int index) {
        return index >= 0 && index < this.modes.length ? this.modes[index] : null;
    }

    /**
     * Matches by identity and returns -1 when the feature is not one of this skill's modes.
     */
    public final int modeIndex(Feature feature) {
        for (int i = 0; i < this.modes.length; i++) {
            if (this.modes[i] == feature) {
                return i;
            }
        }
        return -1;
    }

    public ResourceLocation getSkillIcon() {
        return this.icon;
    }

    /**
     * Walks every Feature in enum order and keeps those tied to this virtue, so the tooltip
     * follows enum order, not mode order.
     */
    public MutableComponent getSkillDescription() {
        MutableComponent component = Component.translatable("tensuraheavenlyvirtues.skill." + this.virtue.path() + ".description");
        for (Feature feature : Feature.values()) {
            if (feature.virtue() != this.virtue) {
                continue;
            }
            component.append("\n\n").append(Component.translatable(feature.nameKey()));
            if (feature.masteryOnly()) {
                component.append(" ").append(Component.translatable("tensuraheavenlyvirtues.tooltip.mastery_required"));
            }
            // Before the config spec loads, each feature shows as enabled with its built-in normal
            // and mastered values. Once it loads, a disabled feature gets only the disabled
            // marker.
            if (!Config.SPEC.isLoaded() || Config.featureEnabled(feature)) {
                for (MechanicDefaults.Parameter parameter : MechanicDefaults.parameters(feature)) {
                    double normal = Config.SPEC.isLoaded() ? Config.value(feature, parameter.key(), false) : parameter.normal();
                    double mastered = Config.SPEC.isLoaded() ? Config.value(feature, parameter.key(), true) : parameter.mastered();
                    component.append("\n").append(Component.translatable("tensuraheavenlyvirtues.configuration." + parameter.key()))
                            .append(": ").append(Component.translatable("tensuraheavenlyvirtues.tooltip.values", number(normal), number(mastered)));
                }
            } else {
                component.append(" ").append(Component.translatable("tensuraheavenlyvirtues.tooltip.disabled"));
            }
        }
        return component;
    }

    private static String number(double value) {
        // Whole numbers print without decimals and others with two, using Locale.ROOT so the
        // separator is a dot; for example, 5.0 gives 5 and 2.5 gives 2.50.
        return value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    public int getModes(ManasSkillInstance instance) {
        return this.modes.length;
    }

    /**
     * Steps forward, or backward with reverse, wrapping around, and returns the first other mode
     * that can be slotted. Returns -1 if there is none or if the skill cannot be interacted with.
     */
    public int nextMode(LivingEntity owner, ManasSkillInstance instance, int currentMode, boolean reverse) {
        if (!this.canInteractSkill(instance, owner)) {
            return -1;
        }
        // An invalid current mode starts at the end opposite the direction, so the first step
        // lands on an end mode; with three modes and currentMode -1, forward starts at 2 and steps
        // to 0, and reverse starts at 0 and steps to 2.
        int candidate = currentMode >= 0 && currentMode < this.modes.length
                ? currentMode
                : (reverse ? 0 : this.modes.length - 1);
        // Tries at most modes.length candidates. From a valid mode the last step comes back to the
        // current mode, which is skipped, so the current mode is never returned.
        for (int checked = 0; checked < this.modes.length; checked++) {
            candidate = Math.floorMod(candidate + (reverse ? -1 : 1), this.modes.length);
            if (candidate != currentMode && this.canBeSlotted(instance, owner, candidate)) {
                return candidate;
            }
        }
        return -1;
    }

    @Override
    public int getMaxMastery() {
        // A configured value of zero or less, or an unloaded spec, falls back to the parent's
        // maximum.
        int configured = Config.SPEC.isLoaded() ? Config.settings(this.virtue).maxMastery().get() : -1;
        return configured > 0 ? configured : super.getMaxMastery();
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Unlike max mastery, a cost of zero is accepted here; only a negative setting or an
        // unloaded spec falls back.
        double configured = Config.SPEC.isLoaded() ? Config.settings(this.virtue).acquiringMagiculeCost().get() : -1.0D;
        return configured >= 0.0D ? configured : super.getDefaultAcquiringMagiculeCost();
    }

    /**
     * Delegates to the getter on every call; no value is stored.
     */
    public int getCachedMaxMastery() {
        return this.getMaxMastery();
    }

    public double getCachedAcquiringMpCost() {
        return this.getDefaultAcquiringMagiculeCost();
    }

    /**
     * Gives one entry per mode, keeping existing values by index, dropping extras, clamping
     * negatives to 0 and filling new slots with 0; for three modes, [5, -2] becomes [5, 0, 0]. A
     * list that already has the right size is left as is, negatives included.
     */
    public final void normalizeCooldowns(ManasSkillInstance instance) {
        if (instance.getCooldownList().size() == this.modes.length) {
            return;
        }
        List<Integer> old = instance.getCooldownList();
        ArrayList<Integer> updated = new ArrayList<>(this.modes.length);
        for (int i = 0; i < this.modes.length; i++) {
            updated.add(i < old.size() ? Math.max(0, old.get(i)) : 0);
        }
        instance.setCoolDownList(updated);
        instance.markDirty();
    }

    /**
     * A mode is usable only when it maps to a feature, that feature is enabled in config, mastery
     * is not negative, and, for a mastery-only feature, the owner has mastered the skill.
     */
    public final boolean available(ManasSkillInstance instance, LivingEntity owner, int mode) {
        Feature feature = this.mode(mode);
        return feature != null
                && Config.featureEnabled(feature)
                && instance.getMastery() >= 0.0D
                && (!feature.masteryOnly() || instance.isMastered(owner));
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity owner) {
        return Config.enabled(this.virtue) && super.canLearnSkill(instance, owner);
    }

    @Override
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Normalizing first means the cooldown list matches the mode count before any check runs.
        this.normalizeCooldowns(instance);
        return this.available(instance, owner, mode) && super.canBeSlotted(instance, owner, mode);
    }

    @Override
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity owner) {
        return Config.enabled(this.virtue) && super.canInteractSkill(instance, owner);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity owner, int mode) {
        this.normalizeCooldowns(instance);
        // While equilibrium is active on the server, the cooldown and base checks are skipped.
        if (!owner.level().isClientSide
                && this.mode(mode) == Feature.ABSOLUTE_EQUILIBRIUM
                && VirtueRuntime.get(owner).state(owner).equilibrium) {
            return this.available(instance, owner, mode);
        }
        // On the normal path the mode must be available, its own cooldown slot must be clear, and
        // the parent must allow activation.
        return this.available(instance, owner, mode)
                && !instance.onCoolDown(mode)
                && super.canActivateSkill(instance, owner, mode);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity owner) {
        // Toggling checks only the virtue switch and non-negative mastery, not per-feature
        // switches or mastery-only rules.
        return Config.enabled(this.virtue) && instance.getMastery() >= 0.0D;
    }

    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Cooldowns are ignored only for the Absolute Equilibrium mode, and only while the
        // instance tag holds the absolute_equilibrium flag; a missing flag reads as false.
        return this.mode(mode) == Feature.ABSOLUTE_EQUILIBRIUM && instance.getOrCreateTag().getBoolean("absolute_equilibrium");
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity owner) {
        // Returns false for every virtue skill, so no ticking is requested through this hook.
        return false;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // Scrolling is offered only when there is more than one mode to switch between.
        return Config.enabled(this.virtue) && this.modes.length > 1;
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity owner) {
        return 0;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        // An out-of-range mode gives the literal id invalid instead of failing.
        return this.mode(mode) == null ? "invalid" : this.mode(mode).path();
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable(this.mode(mode) == null
                ? "tensuraheavenlyvirtues.message.invalid_target"
                : this.mode(mode).nameKey());
    }

    /**
     * Costs come from the feature's mpCost and apCost config values, using the mastered value once
     * the owner has mastered the skill; an invalid mode costs 0.
     */
    public double getMagiculeCost(LivingEntity owner, ManasSkillInstance instance, int mode) {
        Feature feature = this.mode(mode);
        return feature == null ? 0.0D : Config.value(feature, "mpCost", instance.isMastered(owner));
    }

    public double getAuraCost(LivingEntity owner, ManasSkillInstance instance, int mode) {
        Feature feature = this.mode(mode);
        return feature == null ? 0.0D : Config.value(feature, "apCost", instance.isMastered(owner));
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int mode) {
        // Runs only on the server and only after canActivateSkill passes, so a cast goes through
        // the same cooldown and availability rules.
        if (owner.level().isClientSide || !this.canActivateSkill(instance, owner, mode)) {
            return;
        }
        VirtueRuntime.get(owner).cast(owner, this, instance, mode);
    }

    /**
     * Toggling on or off does nothing here beyond asking the owner's runtime to refresh, and only
     * on the server.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity owner) {
        if (!owner.level().isClientSide) {
            VirtueRuntime.get(owner).refresh(owner);
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity owner) {
        if (!owner.level().isClientSide) {
            VirtueRuntime.get(owner).refresh(owner);
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity owner) {
        super.onLearnSkill(instance, owner);
        // normalizeCooldowns runs after initialize, so the list ends up sized to this skill's modes.
        SkillCooldowns.initialize(instance);
        this.normalizeCooldowns(instance);
        // Refreshes only when the newly learned instance is already toggled, just as onToggleOn
        // does for a later toggle.
        if (!owner.level().isClientSide && SkillUtils.isSkillToggled(instance)) {
            VirtueRuntime.get(owner).refresh(owner);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        super.onForgetSkill(instance, owner);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity owner) {
        // Refreshes on the server after mastering, because available and the cost getters give
        // different results once isMastered holds.
        super.onSkillMastered(instance, owner);
        if (!owner.level().isClientSide) {
            VirtueRuntime.get(owner).refresh(owner);
        }
    }
}
