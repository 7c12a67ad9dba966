/*
 * Mixin generates this getter for ManasSkill's attributeModifiers field, a map from attribute
 * holder to template. Callers cast a ManasSkill to this interface to read it.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a skill's attribute-template map. */
@Mixin(value = ManasSkill.class, remap = false)
public interface HeldModifiersAccessor {
    @Accessor("attributeModifiers")
    Map<Holder<Attribute>, ManasSkill.AttributeTemplate> heavenlyVirtues$heldModifiers();
}
