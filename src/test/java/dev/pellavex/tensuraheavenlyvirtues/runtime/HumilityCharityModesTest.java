/*
 * Tests the Humility and Charity modes on a hosted server. A caster learns the virtue, and cast
 * runs one mode and returns its message. Attack values, hits, spiritual health, effect durations
 * and mana are then compared with exact products. strong builds the standard target: a mob 5
 * blocks ahead under Strength, whose raised attack damage reads 13 once any suppression ends. The
 * visual style each mode starts is checked through styles.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static dev.pellavex.tensuraheavenlyvirtues.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.network.VirtueNetworking.GiftOffer;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class HumilityCharityModesTest {
    private static Host.Monster strong(ServerPlayer p) {
        Host.Monster mob = mob(p, 0, 5);
        mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 2000, 0));
        return mob;
    }

    private static double attack(Host.Monster mob) {
        return mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    @Test
    void j23EgoSuppressionWeakensTheTargetsDamageAndBuffs() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        Host.Monster mob = strong(p);
        ManasSkillInstance humility = Host.learn(p, Virtue.HUMILITY, true, false);
        assertEquals("Ego Suppression active for 18 s", cast(p, humility, 0, 5000, 20));
        // Suppression takes 0.75 off the 13 attack.
        assertEquals(13 - 0.75, attack(mob), 1e-6);
        assertEquals(1500, mob.getEffect(MobEffects.DAMAGE_BOOST).getDuration());
        // The weakened mob's hit on the caster deals half of its 12.25 attack.
        assertEquals(12.25 / 2, hit(mob, p), 1e-4);
        assertTrue(styles(p).contains(VisualStyle.SIGIL));
        // A mob standing in the caster is aimed at; the shortened effect keeps the infinite one
        // hidden under it, which is back once it runs out.
        mob.discard();
        // 400 ticks outlast the first cast's 18 s (360 ticks) before recasting.
        server.tick(400);
        Host.Monster hasted = mob(p, 0, 0.4);
        hasted.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 1, false, true, true,
                new MobEffectInstance(MobEffects.MOVEMENT_SPEED, MobEffectInstance.INFINITE_DURATION, 0)));
        cast(p, humility, 0, 5000, 20);
        server.tick(301);
        assertTrue(hasted.getEffect(MobEffects.MOVEMENT_SPEED).isInfiniteDuration());
        server.stop();
    }

    @Test
    void j24EquilibriumFieldSuppressesEnemiesAndGuardsTheCaster() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        Host.Monster mob = strong(p);
        assertEquals("Equilibrium Field active for 20 s", cast(p, Host.learn(p, Virtue.HUMILITY, true, false), 1, 15_000, 60));
        assertEquals(13 - 1.5, attack(mob), 1e-6);
        // The mob's 11.5 hit on the guarded caster is cut to 85%, while the caster's 2.0 hit gains
        // 5%.
        assertEquals(11.5 * 0.85, hit(mob, p), 1e-4);
        assertEquals(2 * 1.05, hit(p, mob), 1e-4);
        assertTrue(styles(p).contains(VisualStyle.FIELD));
        // 401 ticks pass the 20 s (400 ticks), and attack is back at 13.
        server.tick(401);
        assertEquals(13, attack(mob), 1e-6);
        server.stop();
    }

    @Test
    void j25FinalEqualityDealsSpiritualDamageAndSuppressesStrongerBuffs() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        ManasSkillInstance humility = Host.learn(p, Virtue.HUMILITY, true, false);
        Host.Monster mob = strong(p);
        assertEquals("Final Equality active for 8 s", cast(p, humility, 2, 25_000, 45));
        assertEquals(300, shp(mob), 1e-6);
        // Attack reads 10 instead of 13, so the mob's stronger buff is fully suppressed.
        assertEquals(10, attack(mob), 1e-6);
        assertTrue(styles(p).contains(VisualStyle.PILLAR));
        server.tick(161);
        assertEquals(13, attack(mob), 1e-6);
        mob.discard();
        Host.Monster big = mob(p, 0, 5);
        Host.energy(big, 300_000, 200_000);
        // This wait makes 901 ticks since the first cast, just over 45 s.
        server.tick(740);
        cast(p, humility, 2, 25_000, 45);
        // Against a mob given these large energy values, the cast empties its spiritual health and
        // kills it.
        assertEquals(0, shp(big));
        assertTrue(big.isDead());
        server.stop();
    }

    @Test
    void j26MercySparesAndPacifiesLethallyHitWeakFoes() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        ManasSkillInstance humility = Host.learn(p, Virtue.HUMILITY, true, false);
        p.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(50);
        Host.Monster mob = mob(p, 0, 5);
        mob.setHealth(5);
        mob.setTarget(p);
        assertEquals("Mercy enabled.", cast(p, humility, 3, 0, 0));
        assertTrue(humility.getOrCreateTag().getBoolean("mercy_enabled"));
        p.attack(mob);
        // With Mercy on, a 50-damage hit on a 5-health mob leaves it at 1, and it drops its target
        // and cannot be given one again.
        assertEquals(1, mob.getHealth());
        assertNull(mob.getTarget());
        mob.setTarget(p);
        assertNull(mob.getTarget());
        assertEquals(7.5, hit(mob, p), 1e-4);
        server.tick(20);
        assertEquals("Mercy disabled.", cast(p, humility, 3, 0, 0));
        p.attack(mob);
        // With Mercy off, the same hit kills.
        assertTrue(mob.isDead());
        server.stop();
    }

    @Test
    void j27GiftOfAbundanceOffersToAnAimedAlly() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        ManasSkillInstance charity = Host.learn(p, Virtue.CHARITY, false, false);
        Host.Monster enemy = mob(p, 0, 5);
        // Aiming at an enemy fails; only an ally can receive the gift.
        assertEquals("No valid target.", cast(p, charity, 0, 0, 0));
        enemy.discard();
        Host.Monster friend = ally(p, 0, 5);
        assertEquals("", cast(p, charity, 0, 0, 0));
        // A successful cast returns an empty message and sends a GiftOffer packet, whose nonce the
        // caster's state stores to match the answer.
        GiftOffer offer = (GiftOffer) p.connection.sent.getLast();
        assertEquals(friend.getUUID(), offer.target());
        assertEquals(15_000, offer.mpLimit(), 1e-6);
        assertEquals(15_000, offer.apLimit(), 1e-6);
        VirtueState state = VirtueRuntime.get(p).state(p);
        assertEquals(offer.nonce(), state.giftNonce);
        // The offer expires 200 ticks (10 s) after the cast.
        assertEquals(VirtueRuntime.get(p).now() + 200, state.giftExpiry);
        server.stop();
    }

    @Test
    void j28SanctuaryCovenantProtectsAndHealsAllies() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        Host.Monster friend = ally(p, 0, 5);
        friend.setHealth(1000);
        TensuraStorages.getExistenceFrom(friend).setSpiritualHealth(500);
        assertEquals("Sanctuary Covenant active for 15 s", cast(p, Host.learn(p, Virtue.CHARITY, true, false), 1, 12_000, 45));
        assertEquals(6.5, hit(mob(p, 0, 8), friend), 1e-4);
        server.tick(20);
        // After 20 ticks the ally has regained 40 health on top of the 6.5 taken, and 20 spiritual
        // health (500 to 520).
        assertEquals(1000 - 6.5 + 40, friend.getHealth(), 1e-4);
        assertEquals(520, shp(friend), 1e-6);
        server.stop();
    }

    @Test
    void j29DivineDistributionPaysPartOfAlliesDamageAndSavesThemOnce() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        Host.Monster friend = ally(p, 0, 5);
        assertEquals("Divine Distribution active for 30 s", cast(p, Host.learn(p, Virtue.CHARITY, true, false), 2, 25_000, 90));
        assertTrue(styles(p).contains(VisualStyle.TETHER));
        Host.Monster enemy = mob(p, 0, 8);
        double pool = Host.mp(p) + Host.mp(friend);
        assertEquals(8, hit(enemy, friend), 1e-4);
        // The ally takes 8, and the caster and ally together lose 2 mana.
        assertEquals(pool - 2, Host.mp(p) + Host.mp(friend), 1e-6);
        friend.setHealth(5);
        server.tick(20);
        enemy.doHurtTarget(friend);
        // A lethal hit leaves the ally at 1 health and costs 8 mana from the pair's total.
        assertEquals(1, friend.getHealth(), 1e-4);
        assertEquals(pool - 8, Host.mp(p) + Host.mp(friend), 1e-6);
        server.tick(20);
        enemy.doHurtTarget(friend);
        // The save is used up, so the next lethal hit 20 ticks later kills.
        assertTrue(friend.isDead());
        server.stop();
    }
}
