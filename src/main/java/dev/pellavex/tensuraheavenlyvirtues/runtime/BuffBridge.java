/*
 * Sorts an entity's active mob effects into curable, control, illusion and ultimate-sourced
 * groups, and rebuilds effect instances with a new duration or amplifier while keeping their
 * Tensura metadata. The helpers that classify, scan or remove effects skip infinite-duration
 * effects and effects whose source ability is an ultimate skill. contributions totals how much
 * timed effects and timed direct attribute grants currently raise or lower four tracked stats.
 * update builds a scale factor for each modifier and applies one compensating "suppression" amount
 * per stat, so the final value equals what scaling those modifiers would give. resistDuration
 * shortens incoming harmful effects by combining several virtue reductions.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.mixin.EffectDataAccessor;
import dev.pellavex.tensuraheavenlyvirtues.mixin.HeldModifiersAccessor;
import dev.fatsanfatih.sympatheticattributes.api.SympatheticAttributesApi;
import dev.fatsanfatih.sympatheticattributes.api.source.DirectAttributeGrant;
import dev.fatsanfatih.sympatheticattributes.common.registry.SAAttributes;
import dev.fatsanfatih.sympatheticattributes.common.source.DirectGrantService;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class BuffBridge {
  /**
   * Each key points at a mob-effect tag in this mod's namespace; which effects belong to it comes
   * from tag data, not from this class.
   */
  private static final TagKey<MobEffect> CURABLE = tag("curable");
  private static final TagKey<MobEffect> CONTROL = tag("ordinary_control");
  private static final TagKey<MobEffect> ILLUSION = tag("illusions");

  private BuffBridge() {
  }

  private static TagKey<MobEffect> tag(String path) {
    return TagKey.create(Registries.MOB_EFFECT,
        ResourceLocation.parse("tensuraheavenlyvirtues:" + path));
  }

  /**
   * Only the path of the registry key is compared, so the same name in any namespace matches; a
   * holder with no key gives false.
   */
  public static boolean named(MobEffectInstance effect, String name) {
    return effect.getEffect().unwrapKey()
        .map(key -> key.location().getPath().equals(name))
        .orElse(false);
  }

  public static boolean ultimate(MobEffectInstance effect) {
    // The cast assumes every MobEffectInstance carries the Tensura mixin interface; the result is
    // true only when a source ability exists and its skill is a Skill of type ULTIMATE.
    TensuraMobEffectInstance meta = (TensuraMobEffectInstance) effect;
    return meta.tensura$hasAbility() && meta.tensura$getSourceAbility() != null
        && meta.tensura$getSourceAbility().getSkill() instanceof Skill skill
        && skill.getType() == Skill.SkillType.ULTIMATE;
  }

  public static boolean curable(MobEffectInstance effect) {
    // Tag membership alone is not enough: infinite and ultimate-sourced effects are never curable,
    // and control below applies the same exclusions.
    return !effect.isInfiniteDuration() && !ultimate(effect) && effect.getEffect().is(CURABLE);
  }

  public static boolean control(MobEffectInstance effect) {
    return !effect.isInfiniteDuration() && !ultimate(effect) && effect.getEffect().is(CONTROL);
  }

  /**
   * Builds a new instance rather than editing the old one; the hidden (stacked-under) effect is
   * rebuilt recursively with the same relative change.
   */
  public static MobEffectInstance copy(MobEffectInstance effect, int duration, int amplifier) {
    MobEffectInstance hidden = ((EffectDataAccessor) effect).heavenlyVirtues$hiddenEffect();
    if (hidden != null) {
      // Hidden duration is scaled by duration / old duration in long arithmetic, and the amplifier
      // is shifted by the same delta; e.g. outer 200 ticks amp 1 to 100 ticks amp 2 turns a hidden
      // 400 ticks amp 0 into 200 ticks amp 1.
      int hiddenDuration = hidden.isInfiniteDuration() ? hidden.getDuration()
          : (int) Math.max(1L, (long) hidden.getDuration() * Math.max(1, duration)
              / Math.max(1, effect.getDuration()));
      hidden = copy(hidden, hiddenDuration,
          Math.max(0, hidden.getAmplifier() + amplifier - effect.getAmplifier()));
    }
    // An infinite duration (a hidden effect's) is kept as it is; any other is at least 1 tick.
    MobEffectInstance changed = new MobEffectInstance(effect.getEffect(),
        duration == MobEffectInstance.INFINITE_DURATION ? duration : Math.max(1, duration),
        Math.max(0, amplifier), effect.isAmbient(), effect.isVisible(), effect.showIcon(), hidden);
    // Whatever cures the constructor put in place are replaced, so the copy ends with exactly the
    // source's cure set.
    changed.getCures().clear();
    changed.getCures().addAll(effect.getCures());
    changed.copyBlendState(effect);
    TensuraMobEffectInstance from = (TensuraMobEffectInstance) effect;
    TensuraMobEffectInstance to = (TensuraMobEffectInstance) changed;
    // Source, ability and tag are carried over only when present; the tag goes through its copy()
    // so the two instances do not share it.
    if (from.tensura$hasSource()) {
      to.tensura$setSource(from.tensura$getSource());
    }
    if (from.tensura$hasAbility()) {
      to.tensura$setSourceAbility(from.tensura$getSourceAbility());
    }
    if (from.tensura$hasTag()) {
      to.tensura$setTag(from.tensura$getTag().copy());
    }
    to.tensura$setOverride(from.tensura$shouldOverride());
    return changed;
  }

  public static int cleanse(LivingEntity target) {
    int count = 0;
    // Iterates over a snapshot because removeEffect changes the active-effect collection; only
    // removals that report success are counted.
    for (MobEffectInstance effect : List.copyOf(target.getActiveEffects())) {
      if (curable(effect) && target.removeEffect(effect.getEffect())) {
        count++;
      }
    }
    return count;
  }

  /**
   * Picks the beneficial, timed, non-ultimate effect with the most ticks left (on a tie the first
   * one found stays) and returns true whenever one was found, even if it ends up removed.
   */
  public static boolean shortenPositive(LivingEntity target, double percent) {
    if (percent <= 0.0D) {
      return false;
    }
    MobEffectInstance chosen = null;
    for (MobEffectInstance effect : target.getActiveEffects()) {
      if (effect.getEffect().value().isBeneficial()
          && !effect.isInfiniteDuration()
          && !ultimate(effect)
          && (chosen == null || effect.getDuration() > chosen.getDuration())) {
        chosen = effect;
      }
    }
    if (chosen == null) {
      return false;
    }
    // Percent is capped at 100; e.g. 600 ticks at 25 gives floor(600 * 0.75) = 450, while 100 or
    // more gives 0 and the effect is just removed.
    int duration = (int) Math.floor(chosen.getDuration()
        * (1.0D - Math.min(100.0D, percent) / 100.0D));
    // Removing first means the shorter copy is added as a fresh instance instead of being merged
    // into the existing one.
    target.removeEffect(chosen.getEffect());
    if (duration > 0) {
      target.addEffect(copy(chosen, duration, chosen.getAmplifier()));
    }
    return true;
  }

  public static boolean hasPositive(LivingEntity target) {
    return target.getActiveEffects().stream().anyMatch(effect -> effect.getEffect().value().isBeneficial()
        && !effect.isInfiniteDuration() && !ultimate(effect));
  }

  public static int suppressIllusions(LivingEntity target) {
    int count = 0;
    for (MobEffectInstance effect : List.copyOf(target.getActiveEffects())) {
      // Same snapshot pattern as cleanse, limited to tagged illusions that are timed and not
      // ultimate-sourced.
      if (effect.getEffect().is(ILLUSION) && !ultimate(effect) && !effect.isInfiniteDuration()
          && target.removeEffect(effect.getEffect())) {
        count++;
      }
    }
    return count;
  }

  /**
   * Per-stat sums: positive holds gains, negative all losses, controlNegative the part of negative
   * from control or "rampage" effects, and positiveSources ids prefixed "effect:" or "grant:".
   */
  public record Contributions(Map<VirtueModifiers.Stat, Double> positive,
      Map<VirtueModifiers.Stat, Double> negative,
      Map<VirtueModifiers.Stat, Double> controlNegative,
      Set<String> positiveSources) {
  }

  /**
   * Reads live values: for each modifier an effect would create, the modifier with that id is
   * looked up on the entity, and if it is absent it counts as zero.
   */
  public static Contributions contributions(LivingEntity target) {
    Map<VirtueModifiers.Stat, Double> positive = new EnumMap<>(VirtueModifiers.Stat.class);
    Map<VirtueModifiers.Stat, Double> negative = new EnumMap<>(VirtueModifiers.Stat.class);
    Map<VirtueModifiers.Stat, Double> controlNegative = new EnumMap<>(VirtueModifiers.Stat.class);
    Set<String> sources = new HashSet<>();
    for (MobEffectInstance effect : target.getActiveEffects()) {
      if (effect.isInfiniteDuration() || ultimate(effect))
        continue;
      String id = effect.getEffect().unwrapKey().map(k -> k.location().toString())
          .orElse("unknown");
      effect.getEffect().value().createModifiers(effect.getAmplifier(), (attribute, modifier) -> {
        VirtueModifiers.Stat stat = stat(attribute);
        if (stat == null)
          return;
        AttributeInstance instance = target.getAttribute(attribute);
        AttributeModifier actual = instance == null ? null : instance.getModifier(modifier.id());
        double amount = actual == null
            ? 0.0
            : contribution(target, attribute, actual.amount(), actual.operation());
        // A gain from an effect that is neither beneficial nor named "rampage" is dropped and
        // lands in neither map.
        if (amount > 0.0
            && (effect.getEffect().value().isBeneficial() || named(effect, "rampage"))) {
          positive.merge(stat, amount, Double::sum);
          sources.add("effect:" + id);
        } else if (amount < 0.0) {
          negative.merge(stat, amount, Double::sum);
          if (control(effect) || named(effect, "rampage")) {
            controlNegative.merge(stat, amount, Double::sum);
          }
        }
      });
    }
    for (DirectAttributeGrant grant : SympatheticAttributesApi.grants().getGrants(target)) {
      // Only timed, unexpired grants count, and grants sourced from this mod's own namespace are
      // skipped, so its runtime modifiers are never counted as buffs.
      if (!grant.isTimed() || grant.isExpired(target.level().getGameTime())
          || grant.sourceId().getNamespace().equals("tensuraheavenlyvirtues")) {
        continue;
      }
      var definition = SympatheticAttributesApi.attributes().byId(grant.attributeId());
      if (definition.isEmpty())
        continue;
      Holder<Attribute> attribute = definition.get().backing();
      VirtueModifiers.Stat stat = stat(attribute);
      if (stat == null)
        continue;
      double amount = contribution(target, attribute, grant.amount(), grant.operation().vanilla());
      if (amount > 0.0) {
        positive.merge(stat, amount, Double::sum);
        sources.add("grant:" + grant.sourceId());
      } else if (amount < 0.0) {
        negative.merge(stat, amount, Double::sum);
      }
    }
    // The maps and set are returned as unmodifiable copies.
    return new Contributions(Map.copyOf(positive), Map.copyOf(negative),
        Map.copyOf(controlNegative), Set.copyOf(sources));
  }

  /**
   * Only these four attributes are tracked; null tells callers to ignore the attribute.
   */
  private static VirtueModifiers.Stat stat(Holder<Attribute> attribute) {
    if (attribute.equals(Attributes.ATTACK_DAMAGE))
      return VirtueModifiers.Stat.ATTACK_POWER;
    if (attribute.equals(Attributes.MOVEMENT_SPEED))
      return VirtueModifiers.Stat.MOVEMENT;
    if (attribute.equals(Attributes.ATTACK_SPEED))
      return VirtueModifiers.Stat.ATTACK_SPEED;
    if (attribute.equals(SAAttributes.ATTACK_DAMAGE_PERCENT))
      return VirtueModifiers.Stat.ATTACK_PERCENT;
    return null;
  }

  /**
   * Turns one modifier into the absolute change it makes to the attribute; the two speed
   * attributes are then expressed as a fraction of base, e.g. +0.02 on base 0.1 gives 0.2, and a
   * zero base gives 0.
   */
  private static double contribution(LivingEntity target, Holder<Attribute> attribute,
      double amount, AttributeModifier.Operation operation) {
    AttributeInstance instance = target.getAttribute(attribute);
    if (instance == null)
      return 0.0;
    double absolute = switch (operation) {
      case ADD_VALUE -> amount;
      case ADD_MULTIPLIED_BASE -> instance.getBaseValue() * amount;
      // Current value already includes the factor (1 + a), so V * a / (1 + a) is this modifier's
      // share: V = 12 and a = 0.5 give 4; the -0.999 floor keeps a = -1 from dividing by zero.
      case ADD_MULTIPLIED_TOTAL -> instance.getValue() * amount / (1.0 + Math.max(-0.999, amount));
    };
    if (attribute.equals(Attributes.MOVEMENT_SPEED) || attribute.equals(Attributes.ATTACK_SPEED)) {
      return instance.getBaseValue() > 0.0 ? absolute / instance.getBaseValue() : 0.0;
    }
    return absolute;
  }

  public static void update(LivingEntity owner, VirtueModifiers modifiers,
      double attackSuppression, double speedSuppression, double attackSlowResistance,
      double castingSlowResistance, double controlHarmResistance) {
    // These two keys are cleared on every call, and suppression is cleared too when all five
    // inputs are zero.
    modifiers.remove("status_resistance");
    modifiers.remove("control_resistance");
    if (attackSuppression == 0.0D && speedSuppression == 0.0D && attackSlowResistance == 0.0D
        && castingSlowResistance == 0.0D && controlHarmResistance == 0.0D) {
      modifiers.remove("suppression");
      return;
    }
    // Attribute to modifier id to multiplier: buffs get 1 minus attack suppression (attack damage
    // or attack percent) or 1 minus speed suppression, and debuffs get the product of the matching
    // resistances.
    Map<Holder<Attribute>, Map<ResourceLocation, Double>> factors = new HashMap<>();
    for (MobEffectInstance effect : owner.getActiveEffects()) {
      if (effect.isInfiniteDuration() || ultimate(effect))
        continue;
      effect.getEffect().value().createModifiers(effect.getAmplifier(), (attribute, template) -> {
        AttributeInstance instance = owner.getAttribute(attribute);
        if (instance == null)
          return;
        AttributeModifier actual = instance.getModifier(template.id());
        if (actual == null)
          return;
        double factor = 1.0;
        if (actual.amount() > 0.0
            && (effect.getEffect().value().isBeneficial() || named(effect, "rampage"))) {
          factor = 1.0 - (attribute.equals(Attributes.ATTACK_DAMAGE)
              || stat(attribute) == VirtueModifiers.Stat.ATTACK_PERCENT ? attackSuppression
                  : speedSuppression);
        } else if (actual.amount() < 0.0) {
          if (attribute.equals(Attributes.ATTACK_SPEED)) {
            factor *= 1.0 - attackSlowResistance;
          }
          if ((control(effect) || named(effect, "rampage"))
              && (attribute.equals(Attributes.ATTACK_DAMAGE)
                  || attribute.equals(Attributes.MOVEMENT_SPEED))) {
            factor *= 1.0 - controlHarmResistance;
          }
        }
        // A factor is stored only for a tracked attribute and only when it actually shrinks the
        // modifier.
        if (stat(attribute) != null && factor < 1.0) {
          factors.computeIfAbsent(attribute, key -> new HashMap<>()).put(actual.id(), factor);
        }
      });
    }
    // Ids of this mod's own compensating grants; they are left out of the recompute below so the
    // previous compensation does not feed into the new one.
    Set<ResourceLocation> compensation = new HashSet<>();
    for (DirectAttributeGrant grant : SympatheticAttributesApi.grants().getGrants(owner)) {
      ResourceLocation modifierId = DirectGrantService.modifierId(grant.sourceId());
      if (grant.sourceId().getNamespace().equals("tensuraheavenlyvirtues")) {
        String path = grant.sourceId().getPath();
        if (path.startsWith("runtime/suppression/")
            || path.startsWith("runtime/status_resistance/")
            || path.startsWith("runtime/control_resistance/")) {
          compensation.add(modifierId);
        }
        continue;
      }
      if (!grant.isTimed() || grant.isExpired(owner.level().getGameTime()))
        continue;
      var definition = SympatheticAttributesApi.attributes().byId(grant.attributeId());
      if (definition.isEmpty())
        continue;
      Holder<Attribute> attribute = definition.get().backing();
      if (stat(attribute) == null)
        continue;
      // A grant with an amount of zero or below is only scaled when it slows attack speed; any
      // other such grant keeps factor 1 and is not stored.
      double factor = grant.amount() > 0.0
          ? 1.0 - (attribute.equals(Attributes.ATTACK_DAMAGE)
              || stat(attribute) == VirtueModifiers.Stat.ATTACK_PERCENT ? attackSuppression
                  : speedSuppression)
          : attribute.equals(Attributes.ATTACK_SPEED) ? 1.0 - attackSlowResistance : 1.0;
      if (factor < 1.0) {
        factors.computeIfAbsent(attribute, key -> new HashMap<>()).put(modifierId, factor);
      }
    }
    // At most 32 held skills are examined, and heldIds makes each template id count once; merge
    // multiplies the casting factor into any factor already set for that modifier.
    int heldCount = 0;
    Set<ResourceLocation> heldIds = new HashSet<>();
    if (castingSlowResistance > 0.0) {
      for (var held : SkillAPI.getSkillsFrom(owner).getHeldSkills()) {
        if (heldCount++ >= 32)
          break;
        var template = ((HeldModifiersAccessor) held.getSkill()).heavenlyVirtues$heldModifiers()
            .get(Attributes.MOVEMENT_SPEED);
        if (template == null || !heldIds.add(template.id()))
          continue;
        AttributeInstance movement = owner.getAttribute(Attributes.MOVEMENT_SPEED);
        // Only a slowing movement modifier that is currently on the entity is softened.
        if (movement == null || movement.getModifier(template.id()) == null
            || movement.getModifier(template.id()).amount() >= 0.0)
          continue;
        factors.computeIfAbsent(Attributes.MOVEMENT_SPEED, key -> new HashMap<>())
            .merge(template.id(), 1.0 - castingSlowResistance, (old, added) -> old * added);
      }
    }
    for (VirtueModifiers.Stat stat : new VirtueModifiers.Stat[] {
        VirtueModifiers.Stat.ATTACK_POWER, VirtueModifiers.Stat.ATTACK_PERCENT,
        VirtueModifiers.Stat.MOVEMENT, VirtueModifiers.Stat.ATTACK_SPEED }) {
      Holder<Attribute> attribute = stat.backing.get();
      AttributeInstance instance = owner.getAttribute(attribute);
      if (instance == null)
        continue;
      Map<ResourceLocation, Double> replacements = factors.getOrDefault(attribute, Map.of());
      double adds = 0.0;
      double base = 0.0;
      double total = 1.0;
      double desiredAdds = 0.0;
      double desiredBase = 0.0;
      double desiredTotal = 1.0;
      // Rebuilds the attribute formula twice, (base + adds) * (1 + base multipliers) * product of
      // (1 + total multipliers), once with real amounts and once with scaled ones.
      for (AttributeModifier modifier : instance.getModifiers()) {
        if (compensation.contains(modifier.id()))
          continue;
        double amount = modifier.amount();
        double adjusted = amount * replacements.getOrDefault(modifier.id(), 1.0);
        switch (modifier.operation()) {
          case ADD_VALUE -> {
            adds += amount;
            desiredAdds += adjusted;
          }
          case ADD_MULTIPLIED_BASE -> {
            base += amount;
            desiredBase += adjusted;
          }
          case ADD_MULTIPLIED_TOTAL -> {
            total *= 1.0 + amount;
            desiredTotal *= 1.0 + adjusted;
          }
        }
      }
      // Example: base 4 with one ADD_VALUE buff of +6 at factor 0.5 gives original 10 and desired
      // 7; with sensitivity 1 the applied amount is -3.
      double original = (instance.getBaseValue() + adds) * (1.0 + base) * total;
      double desired = (instance.getBaseValue() + desiredAdds) * (1.0 + desiredBase)
          * desiredTotal;
      // How much one unit of the compensating modifier moves the final value
      double sensitivity = switch (stat.operation) {
        case ADD_VALUE -> (1.0 + base) * total;
        case ADD_MULTIPLIED_BASE -> (instance.getBaseValue() + adds) * total;
        case ADD_MULTIPLIED_TOTAL -> original;
      };
      modifiers.apply("suppression", stat,
          Math.abs(sensitivity) < 1.0e-9 ? 0.0 : (desired - original) / sensitivity);
    }
  }

  /**
   * Flat attack buff over base attack (at least 1, or 1 if the attribute is missing) plus the
   * percent buff; e.g. +2.5 on base 5 with +0.2 percent gives 0.7.
   */
  public static double temporaryAttackRatio(LivingEntity target) {
    Contributions buffs = contributions(target);
    AttributeInstance attack = target.getAttribute(Attributes.ATTACK_DAMAGE);
    double base = attack == null ? 1.0 : Math.max(1.0, attack.getBaseValue());
    return buffs.positive().getOrDefault(VirtueModifiers.Stat.ATTACK_POWER, 0.0) / base
        + buffs.positive().getOrDefault(VirtueModifiers.Stat.ATTACK_PERCENT, 0.0);
  }

  /**
   * Returns the same instance when nothing changes, a shortened copy otherwise, or null when the
   * duration drops to zero; callers must handle null.
   */
  public static MobEffectInstance resistDuration(LivingEntity target, MobEffectInstance effect) {
    if (!curable(effect) && !control(effect))
      return effect;
    double remaining = 1.0;
    // Pure Vessel gives a single reduction, the larger of its curable and control values, while
    // the other sources below multiply in one after another.
    double pure = curable(effect)
        ? SkillAccess.percent(target, Feature.PURE_VESSEL, "negativeDurationReductionPercent")
        : 0.0;
    if (control(effect)) {
      pure = Math.max(pure,
          SkillAccess.percent(target, Feature.PURE_VESSEL, "controlResistancePercent"));
    }
    remaining *= 1.0 - pure;
    if (control(effect)) {
      remaining *= 1.0 - SkillAccess.percent(target, Feature.CALM_MIND, "durationReductionPercent");
    }
    if (named(effect, "fear") || named(effect, "insanity") || named(effect, "drowsiness")) {
      remaining *= 1.0
          - SkillAccess.percent(target, Feature.UNBROKEN_SPIRIT, "durationReductionPercent");
    }
    if (named(effect, "drowsiness") || named(effect, "slowness") || named(effect, "weakness")) {
      remaining *= 1.0
          - SkillAccess.percent(target, Feature.TIRELESS_BODY, "durationReductionPercent");
    }
    remaining *= 1.0 - VirtueRuntime.get(target).best(target, Feature.IMMACULATE_DOMAIN,
        "negativeDurationReductionPercent") / 100.0;
    // Example: a 400-tick control effect with Pure 0.3 and Calm Mind 0.2 keeps floor(400 * 0.7 *
    // 0.8) = 224 ticks; remaining is floored at 0.
    int duration = (int) Math.floor(effect.getDuration() * Math.max(0.0, remaining));
    if (duration == effect.getDuration())
      return effect;
    return duration <= 0 ? null : copy(effect, duration, effect.getAmplifier());
  }
}
