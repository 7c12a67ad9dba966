/*
 * After the skill storage finishes forgetting a skill, this passes the removal of a heavenly
 * virtue on to the owner's virtue runtime. It does so only on the server, and only once the skill
 * is really gone.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueRuntime;

import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forgetting is recognized on the server through the storage API that performs it. */
@Mixin(value = SkillStorage.class, remap = false)
public abstract class SkillRemovalMixin {
    @Inject(method = "forgetSkill", at = @At("RETURN"))
    private void heavenlyVirtues$removed(ResourceLocation id, MutableComponent message, CallbackInfo callback) {
        var storage = (SkillStorage) (Object) this;
        var owner = storage.getOwner();
        // Returns early when the storage has no owner, when running on the client, or when the
        // skill is still present after the call. A forget that left the skill in place therefore
        // leaves runtime state untouched.
        if (owner == null || owner.level().isClientSide || storage.getSkill(id).isPresent()) return;
        // Compares the id with each virtue's id. The first match is removed and the method
        // returns, so ids that belong to no virtue do nothing.
        for (var virtue : Virtue.values()) if (virtue.id().equals(id)) {
            VirtueRuntime.get(owner).removeSkill(owner, virtue);
            return;
        }
    }
}
