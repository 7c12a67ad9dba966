/*
 * Tests the shared path that virtue casts take: target checks, config refusals, payment, and the
 * messages, mastery and styles that follow. It also checks how discounts, cooldown cuts and
 * temporary reserves shape the cost, how reserves are capped and lapse, and that Tensura's own
 * EnergyHelper checks are paid through EnergyService. Casts go through the statically imported
 * cast helper, which takes a caster, a skill instance, a mode and two numbers and returns the
 * action bar text; reserve reads a player's temporary reserve.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static dev.pellavex.tensuraheavenlyvirtues.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

class CastPipelineTest {
    @Test
    void j22RefusalsTargetingModeChecksPaymentAndAfterEffects() {
        // The area limit of one and the disabled Equilibrium Field set up refusals later in the
        // test.
        MinecraftServer server = Host.server("[general]\nactiveAreaLimit = 1\n[skills.humility.equilibriumField]\nenabled = false\n");
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        ManasSkillInstance humility = Host.learn(p, Virtue.HUMILITY, false, false);
        String invalid = "No valid target.";
        // With nothing ahead of the caster there is no target.
        assertEquals(invalid, cast(p, humility, 0, 0, 0));
        Host.Monster mob = mob(p, 0, 5);
        // A block at z 2 stands between the caster and the monster at z 5, so there is still no
        // valid target.
        p.serverLevel().setBlock(new BlockPos(0, 1, 2), true);
        assertEquals(invalid, cast(p, humility, 0, 0, 0));
        p.serverLevel().setBlock(new BlockPos(0, 1, 2), false);
        Host.ally(mob, p);
        assertEquals(invalid, cast(p, humility, 0, 0, 0));
        mob.discard();
        // A player in front counts as a target only while PvP is allowed.
        Host.player(server, "Victim", 0, 5);
        server.setPvpAllowed(false);
        assertEquals(invalid, cast(p, humility, 0, 0, 0));
        server.setPvpAllowed(true);
        // 4 999 magicule is too little to pay for mode 0.
        TensuraStorages.getExistenceFrom(p).setMagicule(4999);
        assertEquals("Not enough energy.", cast(p, humility, 0, 0, 0));
        Host.energy(p, 100_000, 100_000);
        assertEquals("", cast(p, humility, 1, 0, 0));
        assertEquals("", cast(p, humility, 2, 0, 0));
        // Once energy is restored the cast succeeds, gives one mastery and records the SIGIL
        // style.
        assertEquals("Ego Suppression active for 12 s", cast(p, humility, 0, 5000, 20));
        assertEquals(1, humility.getMastery());
        assertTrue(styles(p).contains(VisualStyle.SIGIL));
        server.tick();
        assertEquals("", cast(p, humility, 0, 0, 20));

        ServerPlayer q = Host.player(server, "Second", 100, 0);
        ManasSkillInstance charity = Host.learn(q, Virtue.CHARITY, false, false);
        q.setCreative(true);
        assertEquals("Sanctuary Covenant active for 15 s", cast(q, charity, 1, 0, 45));
        ServerPlayer r = Host.player(server, "Third", 200, 0);
        ManasSkillInstance mercy = Host.learn(r, Virtue.HUMILITY, true, false);
        // Sanctuary Covenant is still active from the cast above and the config allows one area,
        // so a second area is refused.
        assertEquals("No more areas can be created here.", cast(r, Host.learn(r, Virtue.CHARITY, false, false), 1, 0, 0));
        // Mode 3 of mastered Humility toggles Mercy. A second press in the same tick gives no
        // text, a press after a tick turns it off, and after the player dies a press gives no
        // text.
        assertEquals("Mercy enabled.", cast(r, mercy, 3, 0, 0));
        assertEquals("", cast(r, mercy, 3, 0, 0));
        server.tick();
        assertEquals("Mercy disabled.", cast(r, mercy, 3, 0, 0));
        r.setHealth(0);
        server.tick();
        assertEquals("", cast(r, mercy, 3, 0, 0));
        server.stop();
    }

    @Test
    void j22DiscountsCooldownReductionAndEquilibriumDisruption() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        Host.energy(p, 50_000, 50_000);
        ManasSkillInstance humility = Host.learn(p, Virtue.HUMILITY, true, false);
        ManasSkillInstance temperance = Host.learn(p, Virtue.TEMPERANCE, true, true);
        Host.learn(p, Virtue.DILIGENCE, true, true);
        mob(p, 0, 5);
        // The Temperance cast comes first so its discount is in place for the Humility casts.
        cast(p, temperance, 2, 0, 18);
        // 35% Perfect Efficiency and 25% equilibrium make 51.25%, capped at 50%; Tireless Body cuts 45 s by 10%.
        assertEquals("Final Equality active for 8 s", cast(p, humility, 2, 12_500, 41));
        // The captured reserve is a tenth of the 12 500 paid.
        assertEquals(1250, reserve(p), 1e-6);
        // 12500 real MP is above 20% of 50000: balance is disrupted, so only Perfect Efficiency applies, reserve first.
        cast(p, humility, 1, 15_000 * 0.65 - 1250, 54);
        server.stop();
    }

    @Test
    void j58j59j83DiscountedCastsCaptureReservesSpentFirstCappedAndExpired() throws IOException {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        ManasSkillInstance humility = Host.learn(p, Virtue.HUMILITY, false, false);
        Host.learn(p, Virtue.TEMPERANCE, true, true);
        mob(p, 0, 5);
        // Each reserve captured is a tenth of the MP paid: 3 250 gives 325; then the 325 is spent
        // first and a tenth of the remaining 9 425 gives 942.5.
        cast(p, humility, 0, 3250, 20);
        assertEquals(325, reserve(p), 1e-6);
        cast(p, humility, 1, 9750 - 325, 60);
        assertEquals(942.5, reserve(p), 1e-6);
        // Adding far more than fits returns only the room left under 20 000, here 19 057.5.
        assertEquals(20_000 - 942.5, EnergyService.addReserve(p, true, 1e6), 1e-6);
        // Everything in the reserve was added in the same tick, so the full 20 000 remains after
        // 599 ticks and lapses together on tick 600.
        server.tick(599);
        assertEquals(20_000, reserve(p), 1e-6);
        server.tick();
        assertEquals(0, reserve(p));
        // The reserve duration is shortened in the file meanwhile: the newer reserve lapses first.
        EnergyService.addReserve(p, true, 1000);
        Path config = server.getWorldFolder().resolve("serverconfig");
        Files.writeString(config.resolve("tensuraheavenlyvirtues-server.toml"), "[reserves]\ndurationSeconds = 5.0\n");
        // Reloading the server config from the world folder applies the 5 s duration to the 500
        // added next.
        ConfigTracker.load(ModConfig.Type.SERVER, config);
        EnergyService.addReserve(p, true, 500);
        server.tick(100);
        // After 100 ticks, which is 5 s, the 500 has lapsed while the 1 000 added before the
        // reload remains.
        assertEquals(1000, reserve(p), 1e-6);
        server.stop();
    }

    /** A native Tensura skill that pays through EnergyHelper when its key is pressed. */
    static final class NativeSkill extends Skill {
        /**
         * mp is the amount requested. A negative minimum makes onPressed call isOutOfEnergy, any
         * other value calls isOutOfMagiculeConsuming with that minimum, and result keeps the
         * return value for the assertions.
         */
        double mp = 1000;
        double minimum = -1;
        Object result;

        NativeSkill() {
            super(SkillType.EXTRA);
        }

        @Override
        public void onPressed(ManasSkillInstance instance, LivingEntity owner, int key, int mode) {
            result = minimum < 0 ? EnergyHelper.isOutOfEnergy(owner, 100, mp) : EnergyHelper.isOutOfMagiculeConsuming(owner, mp, minimum);
        }
    }

    @Test
    void j112NativeEnergyChecksArePaidThroughTheService() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        NativeSkill skill = new NativeSkill();
        ManasSkillInstance instance = new ManasSkillInstance(skill);
        double before = Host.mp(p);
        // Without any virtue the native check costs exactly the 1 000 asked.
        instance.onPressed(p, 0, 0);
        assertEquals(1000, before - Host.mp(p));
        // With Temperance learned the same check costs only 800 and reports that energy is not
        // out.
        Host.learn(p, Virtue.TEMPERANCE, false, true);
        before = Host.mp(p);
        instance.onPressed(p, 0, 0);
        assertEquals(false, skill.result);
        assertEquals(800, before - Host.mp(p), 1e-6);
        assertEquals(99_800, TensuraStorages.getExistenceFrom(p).getAura(), 1e-6);
        // With a minimum of 0 the consuming form returns 0.0 and costs another 800, bringing the
        // total to 1 600.
        skill.minimum = 0;
        instance.onPressed(p, 0, 0);
        assertEquals(0.0, skill.result);
        assertEquals(1600, before - Host.mp(p), 1e-6);
        // With a minimum of 10 this call costs the full 1 000 (2 600 − 1 600).
        skill.minimum = 10;
        instance.onPressed(p, 0, 0);
        assertEquals(2600, before - Host.mp(p), 1e-6);
        // A 500 reserve is spent first: the discounted 800 takes all 500 of it and only 300 MP (2
        // 900 − 2 600).
        EnergyService.addReserve(p, true, 500);
        skill.minimum = -1;
        instance.onPressed(p, 0, 0);
        assertEquals(2900, before - Host.mp(p), 1e-6);
        assertEquals(0, reserve(p));
        // A direct isOutOfEnergy call with 0 as its second argument costs the full 1 000 (3 900 −
        // 2 900).
        assertFalse(EnergyHelper.isOutOfEnergy(p, 0, 1000));
        assertEquals(3900, before - Host.mp(p), 1e-6);
        // A cost of 1e9 cannot be paid: the check reports out of energy, the consuming form
        // returns at least 1, and MP stays 3 900 below the start.
        skill.mp = 1e9;
        instance.onPressed(p, 0, 0);
        assertEquals(true, skill.result);
        skill.minimum = 0;
        instance.onPressed(p, 0, 0);
        assertTrue((Double) skill.result >= 1);
        assertEquals(3900, before - Host.mp(p), 1e-6);
        server.stop();
    }
}
