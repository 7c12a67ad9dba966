// Stand-in for SympatheticAttributes' DirectAttributeGrant: one source's modifier on one logical attribute of an entity.
package dev.fatsanfatih.sympatheticattributes.api.source;

import dev.fatsanfatih.sympatheticattributes.api.attribute.ModifierOpType;

import net.minecraft.resources.ResourceLocation;

/** expiresAt is a game time, or PERMANENT. */
public record DirectAttributeGrant(ResourceLocation sourceId, ResourceLocation attributeId, double amount,
                                   ModifierOpType operation, DeathBehavior deathBehavior, long expiresAt) {
    public static final long PERMANENT = -1;

    public boolean isTimed() { return expiresAt != PERMANENT; }
    public boolean isExpired(long gameTime) { return isTimed() && gameTime >= expiresAt; }
}
