/*
 * Wraps ManasSkillInstance's lifecycle on the server so that virtue code can tell which skill is
 * running. Press and release open an action ActionContext. After the original runs, they report
 * the ledger's realActivationMp to EnergyService as offensive spending if the ledger is marked
 * offensive. Held and tick open an upkeep context instead. Cooldowns set during a matching
 * activation are shortened by the Tireless Body percent, and loaded instances migrate their
 * cooldowns. Casting, mastery and toggle changes refresh the holder's virtue runtime or remove a
 * virtue from it.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.runtime.ActionContext;
import dev.pellavex.tensuraheavenlyvirtues.runtime.EnergyService;
import dev.pellavex.tensuraheavenlyvirtues.runtime.SkillAccess;
import dev.pellavex.tensuraheavenlyvirtues.runtime.SkillCooldowns;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueRuntime;
import dev.pellavex.tensuraheavenlyvirtues.skill.HeavenlyVirtueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Intercepts Tensura energy, cooldown, passive, and attribute activities on ManasCore's lifecycle. */
@Mixin(value = ManasSkillInstance.class, remap = false)
public abstract class NativeSkillMixin {
    @WrapMethod(method = "onPressed")
    private void heavenlyVirtues$pressed(LivingEntity owner, int key, int flags, Operation<Void> original) {
        // Presses on the client side skip both the context and the energy report.
        if (owner.level().isClientSide) {
            original.call(owner, key, flags);
            return;
        }
        // The try-with-resources closes the context even if the original throws. current() is read
        // inside the try, while the context opened here is still the current one.
        try (ActionContext ignored = ActionContext.action(owner, (ManasSkillInstance) (Object) this)) {
            original.call(owner, key, flags);
            ActionContext.State state = ActionContext.current();
            // Offensive spending is reported only after the original has run, using whatever
            // realActivationMp the ledger holds at that point.
            if (state.ledger().offensive) EnergyService.offensive(owner, state.ledger().realActivationMp);
        }
    }

    @WrapMethod(method = "onRelease")
    private void heavenlyVirtues$release(LivingEntity owner, int heldTime, int key, int flags,
                                         Operation<Void> original) {
        if (owner.level().isClientSide) {
            original.call(owner, heldTime, key, flags);
            return;
        }
        try (ActionContext ignored = ActionContext.action(owner, (ManasSkillInstance) (Object) this)) {
            original.call(owner, heldTime, key, flags);
            ActionContext.State state = ActionContext.current();
            if (state.ledger().offensive) EnergyService.offensive(owner, state.ledger().realActivationMp);
        }
    }

    @WrapMethod(method = "onHeld")
    private boolean heavenlyVirtues$held(LivingEntity owner, int heldTime, int key, Operation<Boolean> original) {
        if (owner.level().isClientSide) return original.call(owner, heldTime, key);
        // Opens an upkeep context, and unlike press and release, makes no offensive report
        // afterwards.
        try (ActionContext ignored = ActionContext.upkeep(owner, (ManasSkillInstance) (Object) this)) {
            return original.call(owner, heldTime, key);
        }
    }

    @WrapMethod(method = "onTick")
    private void heavenlyVirtues$tick(LivingEntity owner, Operation<Void> original) {
        if (owner.level().isClientSide) {
            // Calls on the client side pass through with no context.
            original.call(owner);
            return;
        }
        try (ActionContext ignored = ActionContext.upkeep(owner, (ManasSkillInstance) (Object) this)) {
            original.call(owner);
        }
    }

    /**
     * Rewrites the first int argument, the cooldown in seconds, before setCoolDown or setCoolDowns uses it.
     */
    @ModifyVariable(method = {"setCoolDown", "setCoolDowns"}, at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int heavenlyVirtues$cooldown(int seconds) {
        ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
        ActionContext.State state = ActionContext.current();
        // The cooldown is left unchanged unless all of these hold: it is positive, it is set
        // during an activation context for this very instance, the instance has an owning storage,
        // and its skill is a Tensura Skill.
        if (seconds <= 0 || state == null || !state.activation() || state.skill() != instance
                || !instance.hasOwningStorage() || !(instance.getSkill() instanceof Skill skill)) return seconds;
        // Only unique skills are reduced, and the Diligence virtue's own skill is excluded.
        if (skill.getType() != Skill.SkillType.UNIQUE || skill.getRegistryName().equals(Virtue.DILIGENCE.id())) return seconds;
        LivingEntity owner = instance.getOwningStorage().getOwner();
        // The owner must be the context's actor, so a cooldown set on another entity's skill
        // during this action keeps its full length.
        if (owner == null || owner != state.actor() || owner.level().isClientSide) return seconds;
        double reduction = SkillAccess.percent(owner, Feature.TIRELESS_BODY, "uniqueCooldownReductionPercent");
        // Rounded up and floored at 0. Example: 100 seconds at 0.25 gives 75, 7 seconds at 0.3 gives
        // ceil(4.9) = 5, and a reduction of 1 or more gives 0.
        return Math.max(0, (int) Math.ceil(seconds * (1.0 - reduction)));
    }

    @Inject(method = "deserialize", at = @At("RETURN"))
    private void heavenlyVirtues$loadedCooldowns(CompoundTag tag, CallbackInfo callback) {
        // Runs after deserialize, so the migration sees the cooldown values that were just loaded.
        SkillCooldowns.migrateLoaded((ManasSkillInstance) (Object) this);
    }

    @Inject(method = "addHeldAttributeModifiers", at = @At("RETURN"))
    private void heavenlyVirtues$casting(LivingEntity holder, int key, CallbackInfo callback) {
        // Runs after the held attribute modifiers are added, so Perfect Execution's modifiers are
        // recalculated with the casting modifiers present.
        if (!holder.level().isClientSide && VirtueRuntime.get(holder).hasEffect(holder, Feature.PERFECT_EXECUTION)) {
            VirtueRuntime.get(holder).updateModifiers(holder);
        }
    }

    @Inject(method = "setMastery", at = @At("RETURN"))
    private void heavenlyVirtues$mastery(double mastery, CallbackInfo callback) {
        ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
        if (!instance.hasOwningStorage() || !(instance.getSkill() instanceof HeavenlyVirtueSkill virtue)) return;
        LivingEntity holder = instance.getOwningStorage().getOwner();
        if (holder == null || holder.level().isClientSide) return;
        // A negative mastery removes this virtue from the holder's runtime, and any other value
        // refreshes the runtime.
        if (mastery < 0) VirtueRuntime.get(holder).removeSkill(holder, virtue.virtue());
        else VirtueRuntime.get(holder).refresh(holder);
    }

    @Inject(method = "setToggled", at = @At("RETURN"))
    private void heavenlyVirtues$passive(boolean toggled, CallbackInfo callback) {
        ManasSkillInstance instance = (ManasSkillInstance) (Object) this;
        // Only HeavenlyVirtueSkill instances that have an owning storage react to toggles, and the
        // refresh runs on the server side only.
        if (!instance.hasOwningStorage() || !(instance.getSkill() instanceof HeavenlyVirtueSkill)) return;
        LivingEntity holder = instance.getOwningStorage().getOwner();
        if (holder != null && !holder.level().isClientSide) {
            VirtueRuntime.get(holder).refresh(holder);
        }
    }
}
