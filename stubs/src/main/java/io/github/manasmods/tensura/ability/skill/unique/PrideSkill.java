// Stand-in for Tensura's Pride (a Unique skill): its holder may copy skills it is hit or affected by.
package io.github.manasmods.tensura.ability.skill.unique;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public class PrideSkill extends Skill {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tensura", "pride");
    /** Chance to copy a skill per hit or effect; Ultimate skills, Pride itself and known skills give 0. */
    public static final double COPY_CHANCE = 0.1;

    static {
        EntityEvents.LIVING_EFFECT_ADDED.register(PrideSkill::effectAdded);
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, PrideSkill::damaged);
    }

    public PrideSkill() { super(SkillType.UNIQUE); }

    /** Chance that the Pride holder (victim) copies the skill that damaged it. */
    public double copyOnDamage(LivingEntity victim, ManasSkillInstance pride, ManasSkillInstance copied, DamageSource source) {
        return chance(victim, copied.getSkill());
    }

    /** Chance that the Pride holder (victim) copies the skill behind an effect put on it. */
    public double copyOnEffect(LivingEntity victim, ManasSkillInstance pride, ManasSkill copied) {
        return chance(victim, copied);
    }

    /** An effect made by a skill was added to the holder: maybe copy that skill. True when it was copied. */
    public boolean onEffectAdded(ManasSkillInstance pride, LivingEntity victim, Entity source, Changeable<MobEffectInstance> effect) {
        if (!effect.isPresent() || !(effect.get() instanceof TensuraMobEffectInstance data) || !data.tensura$hasAbility()
                || data.tensura$getSourceAbility() == null) return false;
        ManasSkill copied = data.tensura$getSourceAbility().getSkill();
        return copy(victim, copied, copyOnEffect(victim, pride, copied));
    }

    private static double chance(LivingEntity victim, ManasSkill copied) {
        return copied == null || copied instanceof PrideSkill || copied instanceof Skill skill && skill.getType() == SkillType.ULTIMATE
                || SkillAPI.getSkillsFrom(victim).getSkill(copied).isPresent() ? 0 : COPY_CHANCE;
    }

    private static boolean copy(LivingEntity victim, ManasSkill skill, double chance) {
        return chance > 0 && victim.getRandom().nextDouble() < chance
                && SkillHelper.learnSkill(victim, skill.createDefaultInstance(), 0, null);
    }

    private static Optional<ManasSkillInstance> pride(LivingEntity holder) {
        return SkillAPI.getSkillsFrom(holder).getSkill(ID).filter(instance -> instance.getSkill() instanceof PrideSkill);
    }

    private static EventResult effectAdded(LivingEntity owner, Entity source, Changeable<MobEffectInstance> effect) {
        if (!owner.level().isClientSide) pride(owner).ifPresent(pride -> ((PrideSkill) pride.getSkill()).onEffectAdded(pride, owner, source, effect));
        return EventResult.pass();
    }

    /** A skill hit (a source with a skill type) on a Pride holder: one of the attacker's skills of that type may be copied. */
    private static void damaged(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        if (victim.level().isClientSide || !(source.getEntity() instanceof LivingEntity attacker) || source.tensura$getSkillType() == null) return;
        pride(victim).ifPresent(pride -> {
            List<ManasSkillInstance> candidates = SkillAPI.getSkillsFrom(attacker).getLearnedSkills().stream()
                    .filter(instance -> instance.getSkill() instanceof Skill skill && skill.getType() == source.tensura$getSkillType()
                            && SkillAPI.getSkillsFrom(victim).getSkill(skill).isEmpty()).toList();
            if (candidates.isEmpty()) return;
            ManasSkillInstance copied = candidates.get((int) (victim.getRandom().nextDouble() * candidates.size()));
            copy(victim, copied.getSkill(), ((PrideSkill) pride.getSkill()).copyOnDamage(victim, pride, copied, source));
        });
    }
}
