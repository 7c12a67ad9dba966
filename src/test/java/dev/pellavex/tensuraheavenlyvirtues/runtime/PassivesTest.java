package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;

class PassivesTest {
    /** One melee hit of a on b (no invulnerability window); the health b lost. */
    static float hit(LivingEntity a, LivingEntity b) {
        b.invulnerableTime = 0;
        float before = b.getHealth();
        if (a instanceof Player player) player.attack(b); else ((Mob) a).doHurtTarget(b);
        return before - b.getHealth();
    }

    /** A mob of the given kind with 500 HP, owned by owner (an ally) unless owner is null. */
    static Mob mob(EntityType<?> type, LivingEntity near, LivingEntity owner, double x, double z) {
        Mob mob = new Mob(type, near.level());
        mob.setPos(x, 0, z);
        near.level().addFreshEntity(mob);
        if (owner != null) TensuraStorages.getExistenceFrom(mob).setPermanentOwner(owner.getUUID());
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
        mob.setHealth(owner == null ? 500 : 10);
        return mob;
    }

    static double drain(LivingEntity victim, Entity source) {
        return EnergyHelper.drainEnergy(victim, source, EnergyHelper.DrainType.MAGICULE, 100, true, false);
    }

    static double regen(LivingEntity entity, boolean mp) {
        return entity.getAttributeValue(mp ? TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER : TensuraAttributes.AURA_REGENERATION_MULTIPLIER);
    }

    @Test
    void j50EqualStandingCutsStrongerFoesHitsAndOwnHitsOnWeakerOnes() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        ManasSkillInstance humility = Host.learn(p, Virtue.HUMILITY, false, true);
        Host.Monster weak = Host.monster(server.overworld(), 0, 2), strong = Host.monster(server.overworld(), 2, 0);
        Host.energy(strong, 1e6, 1e6);
        assertEquals(2.0, hit(weak, p), 1e-4);
        assertEquals(1.6, hit(strong, p), 1e-4);
        assertEquals(1, humility.getMastery());
        assertEquals(1.8, hit(p, weak), 1e-4);
        humility.setMastery(humility.getSkill().getCachedMaxMastery());
        assertEquals(1.3, hit(strong, p), 1e-4);
        assertEquals(2.0, hit(p, weak), 1e-4);
        server.stop();
    }

    @Test
    void j51UnshakenIdentityBlocksCopyingPlundersButNotThefts() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        ManasSkillInstance humility = Host.learn(p, Virtue.HUMILITY, false, true);
        Host.Monster thief = Host.monster(server.overworld(), 0, 2);
        p.getRandom().setSeed(1); // first roll 0.73: blocked while 50% of copies remain
        assertFalse(SkillHelper.plunderSkill(p, thief, Virtue.HUMILITY.id(), false));
        assertEquals(1, humility.getMastery());
        p.getRandom().setSeed(6400); // first roll 0.30: passes at 50%, blocked at 15%
        assertTrue(SkillHelper.plunderSkill(p, thief, Virtue.HUMILITY.id(), false));
        SkillAPI.getSkillsFrom(thief).forgetSkill(Virtue.HUMILITY.id(), null);
        humility.setMastery(humility.getSkill().getCachedMaxMastery());
        p.getRandom().setSeed(6400);
        assertFalse(SkillHelper.plunderSkill(p, thief, Virtue.HUMILITY.id(), false));
        p.getRandom().setSeed(1);
        assertTrue(SkillHelper.plunderSkill(p, thief, Virtue.HUMILITY.id(), true));
        assertTrue(SkillAPI.getSkillsFrom(p).getSkill(Virtue.HUMILITY.id()).isEmpty());
        server.stop();
    }

    @Test
    void j52j53BenevolentSoulRegenAuraHealedAllyShieldAndSelflessProtection() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.CHARITY, true, true);
        assertEquals(1.30, regen(p, false), 1e-6);
        Host.learn(p, Virtue.JOY, true, true); // Radiant Existence heals the ally on the pulse
        Mob ally = mob(EntityType.PIG, p, p, 3, 0), far = mob(EntityType.PIG, p, p, 25, 0);
        Host.Monster monster = Host.monster(server.overworld(), 0, 2);
        server.tick(20);
        assertEquals(1.20, regen(ally, false), 1e-6);
        assertEquals(1.0, regen(far, false), 1e-6);
        assertEquals(2 * 0.65, hit(monster, p), 1e-4);
        assertEquals(2 * 0.9, hit(monster, ally), 1e-4);
        assertEquals(2.0, hit(monster, far), 1e-4);
        server.stop();
    }

    @Test
    void j54PureVesselShortensHarmfulEffectsAndCutsHostileDrains() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0), q = Host.player(server, "b", 5, 0);
        Host.learn(p, Virtue.CHASTITY, false, true);
        Host.learn(q, Virtue.CHASTITY, true, true);
        Host.Monster monster = Host.monster(server.overworld(), 0, 2);
        p.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0), monster);
        assertEquals(100, p.getEffect(MobEffects.POISON).getDuration());
        assertFalse(p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 1, 0)));
        assertNull(p.getEffect(MobEffects.BLINDNESS));
        q.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 0));
        assertEquals(30, q.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration());
        assertEquals(70, drain(p, monster), 1e-6);
        assertEquals(40, drain(q, monster), 1e-6);
        assertEquals(100, drain(p, null), 1e-6);
        server.stop();
    }

    @Test
    void j55SacredEssenceHolyFollowUpAndBuffWeakening() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0), q = Host.player(server, "b", 9, 0);
        Host.learn(p, Virtue.CHASTITY, false, true);
        Host.learn(q, Virtue.CHASTITY, true, true);
        Mob zombie = mob(EntityType.ZOMBIE, p, null, 0, 2), vex = mob(EntityType.VEX, p, null, 1, 2);
        assertEquals(2 + 25, hit(p, zombie), 1e-4);
        assertEquals(2 + 50, hit(p, vex), 1e-4);
        vex.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 0));
        vex.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 0));
        q.getRandom().setSeed(4096); // first roll 0.098 < 20%
        assertEquals(2 + 120, hit(q, vex), 1e-4);
        assertEquals(300, vex.getEffect(MobEffects.MOVEMENT_SPEED).getDuration());
        assertEquals(200, vex.getEffect(MobEffects.DAMAGE_BOOST).getDuration());
        server.stop();
    }

    @Test
    void j56EmpathicResonanceSharesRealHealingOnce() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.KINDNESS, false, true);
        Mob ally = mob(EntityType.PIG, p, p, 3, 0);
        p.setHealth(10);
        p.heal(4);
        assertEquals(14, p.getHealth(), 1e-4);
        assertEquals(10.6, ally.getHealth(), 1e-4);
        ally.heal(4);
        assertEquals(15, p.getHealth(), 1e-4);
        server.stop();
    }

    @Test
    void j57BenevolentWillAloneOrAmongAllies() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.KINDNESS, false, true);
        Host.Monster monster = Host.monster(server.overworld(), 0, 2);
        monster.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
        monster.setHealth(500);
        assertEquals(2.3, hit(p, monster), 1e-4);
        assertEquals(1.8, hit(monster, p), 1e-4);
        Mob ally = mob(EntityType.PIG, p, p, 3, 0);
        server.tick(20);
        assertEquals(2.0, hit(p, monster), 1e-4);
        assertEquals(2.0, hit(monster, p), 1e-4);
        assertEquals(2.2, hit(ally, monster), 1e-4);
        server.stop();
    }

    @Test
    void j58j59PerfectEfficiencyAndControlledMetabolism() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0), q = Host.player(server, "b", 5, 0);
        ManasSkillInstance normal = Host.learn(p, Virtue.TEMPERANCE, false, true), mastered = Host.learn(q, Virtue.TEMPERANCE, true, true);
        Host.Monster monster = Host.monster(server.overworld(), 0, 2);
        assertEquals(1.2, regen(p, true), 1e-6);
        assertEquals(1.4, regen(q, false), 1e-6);
        assertEquals(65, drain(p, monster), 1e-6);
        assertEquals(35, drain(q, monster), 1e-6);
        double before = Host.mp(p);
        Host.press(p, normal, 0); // Measured Flow costs 6000 MP
        assertEquals(4800, before - Host.mp(p), 1e-6);
        before = Host.mp(q);
        Host.press(q, mastered, 0);
        assertEquals(3900, before - Host.mp(q), 1e-6);
        VirtueRuntime runtime = VirtueRuntime.get(q);
        assertEquals(390, runtime.find(q).mp.available(runtime.now()), 1e-6);
        server.stop();
    }
}
