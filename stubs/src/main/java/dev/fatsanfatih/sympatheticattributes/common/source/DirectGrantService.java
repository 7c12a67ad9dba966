// Stand-in for SympatheticAttributes' DirectGrantService: grants (one modifier per source) on entities' backing attributes.
package dev.fatsanfatih.sympatheticattributes.common.source;

import dev.fatsanfatih.sympatheticattributes.api.SympatheticAttributesApi;
import dev.fatsanfatih.sympatheticattributes.api.attribute.LogicalAttributeDefinition;
import dev.fatsanfatih.sympatheticattributes.api.attribute.ModifierOpType;
import dev.fatsanfatih.sympatheticattributes.api.source.DeathBehavior;
import dev.fatsanfatih.sympatheticattributes.api.source.DirectAttributeGrant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** REMOVE_ON_DEATH grants of a dead entity are dropped lazily whenever its grants are used; onDeath(entity) drops them at once. */
public final class DirectGrantService {
    private final Map<LivingEntity, Map<ResourceLocation, DirectAttributeGrant>> grants = Collections.synchronizedMap(new WeakHashMap<>());

    /** The attribute modifier id a source's grant uses. */
    public static ResourceLocation modifierId(ResourceLocation sourceId) {
        return ResourceLocation.fromNamespaceAndPath("sympatheticattributes", "grant/" + sourceId.getNamespace() + "/" + sourceId.getPath());
    }

    public boolean grantPermanent(LivingEntity entity, ResourceLocation sourceId, ResourceLocation attributeId, double amount,
                                  ModifierOpType operation, DeathBehavior death) {
        return grant(entity, new DirectAttributeGrant(sourceId, attributeId, amount, operation, death, DirectAttributeGrant.PERMANENT));
    }

    /** Adds the modifier to the backing attribute, replacing the source's earlier grant. False for an unknown attribute or an amount outside its safe range. */
    private boolean grant(LivingEntity entity, DirectAttributeGrant grant) {
        LogicalAttributeDefinition definition = SympatheticAttributesApi.attributes().byId(grant.attributeId()).orElse(null);
        if (definition == null || !Double.isFinite(grant.amount())
                || grant.amount() < definition.minValue() || grant.amount() > definition.maxValue()) return false;
        removeSource(entity, grant.sourceId());
        AttributeInstance instance = entity.getAttribute(definition.backing());
        instance.removeModifier(modifierId(grant.sourceId()));
        instance.addPermanentModifier(new AttributeModifier(modifierId(grant.sourceId()), grant.amount(), grant.operation().vanilla()));
        of(entity).put(grant.sourceId(), grant);
        return true;
    }

    /** True when the source had a grant. */
    public boolean removeSource(LivingEntity entity, ResourceLocation sourceId) {
        prune(entity);
        return drop(entity, of(entity).remove(sourceId));
    }

    public Iterable<DirectAttributeGrant> getGrants(LivingEntity entity) {
        prune(entity);
        return List.copyOf(of(entity).values());
    }

    /** Drops the entity's REMOVE_ON_DEATH grants. */
    public void onDeath(LivingEntity entity) {
        of(entity).values().removeIf(grant -> grant.deathBehavior() == DeathBehavior.REMOVE_ON_DEATH && drop(entity, grant));
    }

    private void prune(LivingEntity entity) {
        if (!entity.isAlive()) onDeath(entity);
    }

    private boolean drop(LivingEntity entity, DirectAttributeGrant grant) {
        if (grant == null) return false;
        SympatheticAttributesApi.attributes().byId(grant.attributeId())
                .ifPresent(definition -> entity.getAttribute(definition.backing()).removeModifier(modifierId(grant.sourceId())));
        return true;
    }

    private Map<ResourceLocation, DirectAttributeGrant> of(LivingEntity entity) {
        return grants.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }
}
