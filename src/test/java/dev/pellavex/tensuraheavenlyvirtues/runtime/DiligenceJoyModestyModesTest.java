package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Diligence, Joy and Modesty modes cast by a key press of a player holding the skill (mastered), at a mob 5 blocks ahead. */
class DiligenceJoyModestyModesTest {
    /** A native skill that halves movement while its key is held. */
    static final ResourceLocation SLOW_CAST = ResourceLocation.fromNamespaceAndPath("activeb", "slow_cast");

    static {
        ManasSkill slow = new ManasSkill();
        slow.addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, SLOW_CAST, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Registry.register(SkillAPI.getSkillRegistry(), SLOW_CAST, slow);
    }

    static <T extends LivingEntity> T big(T entity) {
        entity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(10_000);
        entity.setHealth(10_000);
        return entity;
    }

    /** Presses the mode; returns the MP paid and leaves only this press's messages on the action bar. */
    static double press(ServerPlayer player, ManasSkillInstance skill, int mode) {
        player.actionBar.clear();
        double before = Host.mp(player);
        Host.press(player, skill, mode);
        return before - Host.mp(player);
    }

    static String bar(ServerPlayer player) {
        return player.actionBar.stream().map(Component::getString).collect(Collectors.joining("|"));
    }

    static float attack(ServerPlayer player, LivingEntity victim) {
        float health = victim.getHealth();
        player.attack(victim);
        return health - victim.getHealth();
    }

    static double lost(LivingEntity entity) {
        return 10_000 - entity.getHealth();
    }

    static double shpLost(LivingEntity entity) {
        return 1000 - TensuraStorages.getExistenceFrom(entity).getSpiritualHealth();
    }

    static double conceal(LivingEntity entity) {
        return entity.getAttributeValue(TensuraAttributes.PRESENCE_CONCEALMENT);
    }

    @Test
    void j42UnrelentingStrideDashesAlongYawHittingEachSweptEnemyUntilABlock() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        Host.Monster swept = big(Host.monster(server.overworld(), 0, 5));
        Host.Monster beyond = big(Host.monster(server.overworld(), 0, 18));
        server.overworld().setBlock(new BlockPos(0, 0, 15), true);
        ManasSkillInstance skill = Host.learn(player, Virtue.DILIGENCE, true, false);
        assertEquals(2000, press(player, skill, 0));
        assertEquals(99_700, TensuraStorages.getExistenceFrom(player).getAura());
        assertEquals("Unrelenting Stride activated", bar(player));
        assertEquals(5, skill.getCoolDown(0));
        server.tick(10);
        assertEquals(14.7, player.getZ(), 1e-6);
        assertEquals(350, lost(swept), 1e-3);
        assertEquals(0, lost(beyond));
        server.stop();
    }

    @Test
    void j43PerfectExecutionRaisesAttackSpeedAndDamageAndEasesHeldSkillSlowness() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        Host.Monster mob = big(Host.monster(server.overworld(), 0, 5));
        ManasSkillInstance skill = Host.learn(player, Virtue.DILIGENCE, true, false);
        SkillAPI.getSkillsFrom(player).learnSkill(SLOW_CAST);
        TickingSkill.addTickingSkill(player, SkillAPI.getSkillRegistry().get(SLOW_CAST), 0, 0);
        assertEquals(0.05, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(10_000, press(player, skill, 1));
        assertEquals("Perfect Execution active for 18 s: +40% attack speed, +40% damage", bar(player));
        assertEquals(40, skill.getCoolDown(1));
        assertEquals(5.6, player.getAttributeValue(Attributes.ATTACK_SPEED), 1e-9);
        assertEquals(0.075, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(2.8, attack(player, mob), 1e-3);
        server.tick(360);
        assertEquals(4.0, player.getAttributeValue(Attributes.ATTACK_SPEED), 1e-9);
        server.stop();
    }

    @Test
    void j44ThousandfoldEndeavorStrikesSixTimesSkippingStepsOutOfRangeThenFinishes() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        Host.Monster mob = big(Host.monster(server.overworld(), 0, 5));
        ManasSkillInstance skill = Host.learn(player, Virtue.DILIGENCE, true, false);
        player.lookAt(new Vec3(0, 100, 0));
        assertEquals(0, press(player, skill, 2));
        assertEquals("No valid target.", bar(player));
        player.lookAt(mob.getBoundingBox().getCenter());
        assertEquals(25_000, press(player, skill, 2));
        assertEquals(99_000, TensuraStorages.getExistenceFrom(player).getAura());
        assertEquals("Thousandfold Endeavor active for 3 s", bar(player));
        assertEquals(45, skill.getCoolDown(2));
        assertEquals(150, lost(mob), 1e-3);
        server.tick(10);
        assertEquals(300, lost(mob), 1e-3);
        mob.teleportTo(0, 0, 40);
        server.tick(20);
        mob.teleportTo(0, 0, 5);
        server.tick(30);
        // Strikes 3 and 4 were skipped; the finisher is 100 spiritual at 0 Momentum.
        assertEquals(600, lost(mob), 1e-3);
        assertEquals(100, shpLost(mob), 1e-3);
        server.stop();
    }

    @Test
    void j45DawnsEmbraceHealsCleansesAndEmpowersCasterAndVisibleAllies() {
        MinecraftServer server = Host.server();
        ServerPlayer player = big(Host.player(server, "p", 0, 0));
        Host.Monster mob = big(Host.monster(server.overworld(), 0, 5));
        Host.Monster pet = big(Host.monster(server.overworld(), 3, 0));
        TensuraStorages.getExistenceFrom(pet).setPermanentOwner(player.getUUID());
        ManasSkillInstance skill = Host.learn(player, Virtue.JOY, true, false);
        for (LivingEntity ally : new LivingEntity[]{player, pet}) {
            ally.setHealth(1000);
            TensuraStorages.getExistenceFrom(ally).setSpiritualHealth(100);
            ally.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
        }
        assertEquals(8000, press(player, skill, 0));
        assertEquals("Dawn's Embrace active for 15 s", bar(player));
        assertEquals(30, skill.getCoolDown(0));
        for (LivingEntity ally : new LivingEntity[]{player, pet}) {
            assertEquals(4500, ally.getHealth(), 1e-3);
            assertEquals(350, TensuraStorages.getExistenceFrom(ally).getSpiritualHealth(), 1e-3);
            assertTrue(ally.getActiveEffects().isEmpty());
        }
        assertEquals(0, lost(mob));
        assertEquals(2.4, attack(player, mob), 1e-3);
        server.stop();
    }

    @Test
    void j46LightOfCelebrationSpeedsAndEmpowersAlliesAndBurnsVisibleEnemies() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        Host.Monster mob = big(Host.monster(server.overworld(), 0, 5));
        Host.Monster hidden = big(Host.monster(server.overworld(), 0, -5));
        server.overworld().setBlock(new BlockPos(0, 1, -2), true);
        Host.Monster pet = big(Host.monster(server.overworld(), 3, 0));
        TensuraStorages.getExistenceFrom(pet).setPermanentOwner(player.getUUID());
        ManasSkillInstance skill = Host.learn(player, Virtue.JOY, true, false);
        assertEquals(12_000, press(player, skill, 1));
        assertEquals("Light of Celebration active for 10 s", bar(player));
        assertEquals(20, skill.getCoolDown(1));
        // 700 holy; the caster's own +25% is already on when the wave lands.
        assertEquals(875, lost(mob), 1e-3);
        assertEquals(0, lost(hidden));
        assertEquals(0, lost(pet));
        assertEquals(0.115, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(pet.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue() * 1.15, pet.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        server.tick(30);
        assertEquals(2.5, attack(player, mob), 1e-3);
        server.stop();
    }

    @Test
    void j47VeilOfHumblenessConcealsAndEndsOrExposesOnAttack() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        ServerPlayer novice = Host.player(server, "n", 6, 0);
        Host.Monster mob = big(Host.monster(server.overworld(), 0, 5));
        ManasSkillInstance skill = Host.learn(player, Virtue.MODESTY, true, false);
        assertEquals(6000, press(player, skill, 0));
        assertEquals("Veil of Humbleness active for 20 s", bar(player));
        assertEquals(30, skill.getCoolDown(0));
        assertEquals(3, conceal(player));
        assertEquals(0.125, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        mob.setTarget(player);
        assertNull(mob.getTarget());
        // Mastered: an attack exposes the caster (concealment 1) for 3 s.
        attack(player, mob);
        assertEquals(1, conceal(player));
        server.tick(60);
        assertEquals(3, conceal(player));
        // Unmastered: level 2, and an attack ends the veil.
        press(novice, Host.learn(novice, Virtue.MODESTY, false, false), 0);
        assertEquals(2, conceal(novice));
        server.tick(20);
        attack(novice, mob);
        assertEquals(0, conceal(novice));
        mob.setTarget(novice);
        assertEquals(novice, mob.getTarget());
        server.stop();
    }

    @Test
    void j48ShatteredMaskStripsIllusionsHurtsJumpsAndWeakensCritsAndBuffs() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        ServerPlayer masked = big(Host.player(server, "m", 0, 5));
        Host.Monster near = big(Host.monster(server.overworld(), 3, 8));
        Host.Monster dummy = big(Host.monster(server.overworld(), 20, 20));
        masked.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 400, 0));
        masked.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 400, 0));
        ManasSkillInstance skill = Host.learn(player, Virtue.MODESTY, true, false);
        assertEquals(9000, press(player, skill, 1));
        assertEquals("Shattered Mask active for 12 s", bar(player));
        assertEquals(15, skill.getCoolDown(1));
        assertEquals(450, lost(masked), 1e-3);
        assertEquals(450, lost(near), 1e-3);
        assertNull(masked.getEffect(MobEffects.INVISIBILITY));
        server.tick(1);
        // Strength's +3 is halved and the 1.5 critical becomes 1 + 0.5 x 70%.
        masked.fallDistance = 1;
        assertEquals((2 + 1.5) * 1.35, attack(masked, dummy), 1e-3);
        server.stop();
    }

    @Test
    void j49NamelessExistenceHidesResistsTheftAndFirstAttackStrikesTheSoul() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        Host.Monster mob = big(Host.monster(server.overworld(), 0, 5));
        ManasSkillInstance skill = Host.learn(player, Virtue.MODESTY, true, false);
        assertEquals(20_000, press(player, skill, 2));
        assertEquals("Nameless Existence active for 15 s", bar(player));
        assertEquals(60, skill.getCoolDown(2));
        assertEquals(3, conceal(player));
        assertEquals(0.2, CopyProtection.remaining(player, mob, true), 1e-9);
        mob.setTarget(player);
        assertNull(mob.getTarget());
        assertEquals(2, attack(player, mob), 1e-3);
        assertEquals(700, shpLost(mob), 1e-3);
        assertEquals(0, conceal(player));
        server.tick(20);
        attack(player, mob);
        assertEquals(700, shpLost(mob), 1e-3);
        server.stop();
    }
}
