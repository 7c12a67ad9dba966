/*
 * Manages one living entity's attribute grants through the SympatheticAttributes grant API, one
 * grant per pair of a source string and a Stat. bootstrap registers every Stat as a logical
 * attribute backed by a vanilla or Tensura attribute, and the grants name those logical ids. apply
 * is the only method that creates grants: it remembers the last amount per source and stat and
 * replaces the grant when that amount changes, while remove and minimum are built on it. clear
 * drops the grants this instance recorded, and cleanSavedRuntime drops every grant under the
 * "runtime/" prefix found on the entity, including ones no instance recorded.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.fatsanfatih.sympatheticattributes.api.SympatheticAttributesApi;
import dev.fatsanfatih.sympatheticattributes.api.attribute.LogicalAttributeCategory;
import dev.fatsanfatih.sympatheticattributes.api.attribute.LogicalAttributeDefinition;
import dev.fatsanfatih.sympatheticattributes.api.attribute.ModifierOpType;
import dev.fatsanfatih.sympatheticattributes.api.attribute.UnitType;
import dev.fatsanfatih.sympatheticattributes.api.source.DeathBehavior;
import dev.fatsanfatih.sympatheticattributes.api.source.DirectAttributeGrant;
import dev.fatsanfatih.sympatheticattributes.common.registry.SAAttributes;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class VirtueModifiers {
    private final LivingEntity owner;
    /**
     * Last granted amount keyed by "source/statPath"; the same string after "runtime/" is the
     * grant's source id path, which clear depends on.
     */
    private final Map<String, Double> applied = new HashMap<>();

    public VirtueModifiers(LivingEntity owner) {
        this.owner = owner;
    }

    public static void bootstrap() {
        for (Stat stat : Stat.values()) {
            // Each stat defaults to 0, is limited to plus or minus 1,000,000, is synced to the
            // client and gets keys such as "tensuraheavenlyvirtues.attribute.sense_range" and its
            // ".description" form.
            SympatheticAttributesApi.registerLogicalAttribute(LogicalAttributeDefinition.builder(stat.id(), UnitType.FLAT)
                    .category(LogicalAttributeCategory.UTILITY).customBacking(stat.backing)
                    .recommendedOp(stat.operation).defaultValue(0).safeRange(-1_000_000, 1_000_000)
                    .syncedToClient(true).nameKey("tensuraheavenlyvirtues.attribute." + stat.path)
                    .descKey("tensuraheavenlyvirtues.attribute." + stat.path + ".description").build());
        }
    }

    /**
     * For example, source "guard" with SENSE gives tensuraheavenlyvirtues:runtime/guard/sense.
     */
    private static ResourceLocation source(String source, Stat stat) {
        return ResourceLocation.fromNamespaceAndPath("tensuraheavenlyvirtues", "runtime/" + source + "/" + stat.path);
    }

    public void apply(String source, Stat stat, double amount) {
        String owned = source + "/" + stat.path;
        // NaN and infinities count as 0, so they remove the grant instead of granting.
        if (!Double.isFinite(amount)) amount = 0;
        double old = applied.getOrDefault(owned, 0D);
        // Amounts within 1e-9 of the recorded one change nothing; a request for 0 with no record
        // also returns here without touching the API.
        if (Math.abs(old - amount) < 1.0e-9D) return;
        // With a zero amount, or an entity that lacks the backing attribute, the grant is removed
        // and its record forgotten.
        if (amount == 0 || owner.getAttribute(stat.backing.get()) == null) {
            SympatheticAttributesApi.grants().removeSource(owner, source(source, stat));
            applied.remove(owned);
            return;
        }
        // Removing first keeps one grant per source id, so a new amount replaces the old one
        // instead of adding to it.
        SympatheticAttributesApi.grants().removeSource(owner, source(source, stat));
        // Only a successful grant updates the record.
        if (SympatheticAttributesApi.grants().grantPermanent(owner, source(source, stat), stat.id(), amount, stat.operation, DeathBehavior.REMOVE_ON_DEATH))
            applied.put(owned, amount);
    }

    /**
     * Applies 0 to every stat; stats with no recorded amount return early inside apply.
     */
    public void remove(String source) {
        for (Stat stat : Stat.values()) apply(source, stat, 0);
    }

    // Grants only the part of the requested value that other sources don't already provide.
    public void minimum(String source, Stat stat, double requested) {
        // Example: backing value 10, of which this source gave 4, so others give 6. Requesting 8
        // grants 2; requesting 5 grants 0, which removes the grant. Without the backing attribute
        // there is no value to read, and apply drops the grant.
        double mine = applied.getOrDefault(source + "/" + stat.path, 0D);
        // The backing value already includes this source's recorded grant, so it is subtracted to
        // leave what other sources give.
        double external = owner.getAttribute(stat.backing.get()) == null ? 0 : owner.getAttributeValue(stat.backing.get()) - mine;
        apply(source, stat, Math.max(0, requested - external));
    }

    /**
     * Rebuilds each source id from its recorded key, the same path source() forms, then forgets
     * all records.
     */
    public void clear() {
        for (String owned : List.copyOf(applied.keySet())) SympatheticAttributesApi.grants().removeSource(owner,
                ResourceLocation.fromNamespaceAndPath("tensuraheavenlyvirtues", "runtime/" + owned));
        applied.clear();
    }

    /**
     * Works from the grants stored on the entity, not from an instance's map.
     */
    public static void cleanSavedRuntime(LivingEntity owner) {
        for (DirectAttributeGrant grant : SympatheticAttributesApi.grants().getGrants(owner)) {
            if (grant.sourceId().getNamespace().equals("tensuraheavenlyvirtues")
                    && grant.sourceId().getPath().startsWith("runtime/")) {
                SympatheticAttributesApi.grants().removeSource(owner, grant.sourceId());
            }
        }
    }

    /**
     * Each stat pairs a path, a supplier for its backing attribute holder and the operation its
     * grants use; the supplier means the holder is read only when bootstrap or apply needs it.
     */
    public enum Stat {
        ATTACK_POWER("attack_power", () -> Attributes.ATTACK_DAMAGE, ModifierOpType.ADD_VALUE),
        ATTACK_PERCENT("attack_percent", () -> SAAttributes.ATTACK_DAMAGE_PERCENT, ModifierOpType.ADD_VALUE),
        MOVEMENT("movement", () -> Attributes.MOVEMENT_SPEED, ModifierOpType.ADD_MULTIPLIED_TOTAL),
        ATTACK_SPEED("attack_speed", () -> Attributes.ATTACK_SPEED, ModifierOpType.ADD_MULTIPLIED_TOTAL),
        MP_REGEN("mp_regeneration", () -> TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, ModifierOpType.ADD_MULTIPLIED_TOTAL),
        AP_REGEN("ap_regeneration", () -> TensuraAttributes.AURA_REGENERATION_MULTIPLIER, ModifierOpType.ADD_MULTIPLIED_TOTAL),
        CONCEALMENT("concealment", () -> TensuraAttributes.PRESENCE_CONCEALMENT, ModifierOpType.ADD_VALUE),
        SENSE("sense", () -> TensuraAttributes.PRESENCE_SENSE, ModifierOpType.ADD_VALUE),
        SENSE_RANGE("sense_range", () -> TensuraAttributes.PRESENCE_SENSE_RADIUS, ModifierOpType.ADD_VALUE),
        ANALYSIS("analysis", () -> TensuraAttributes.ANALYSIS_LEVEL, ModifierOpType.ADD_VALUE),
        ANALYSIS_RANGE("analysis_range", () -> TensuraAttributes.ANALYSIS_DISTANCE, ModifierOpType.ADD_VALUE);

        final String path;
        final Supplier<Holder<Attribute>> backing;
        final ModifierOpType operation;

        Stat(String path, Supplier<Holder<Attribute>> backing, ModifierOpType operation) {
            this.path = path;
            this.backing = backing;
            this.operation = operation;
        }

        /**
         * Uses the same namespace as grant source ids but no "runtime/" prefix, so
         * cleanSavedRuntime never matches a logical attribute id.
         */
        ResourceLocation id() {
            return ResourceLocation.fromNamespaceAndPath("tensuraheavenlyvirtues", path);
        }
    }
}
