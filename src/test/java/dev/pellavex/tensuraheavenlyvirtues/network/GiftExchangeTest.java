/*
 * Tests the Charity gift exchange between two friends. Pressing the ability on the server sends
 * Alba a GiftOffer carrying a nonce, and her client opens GiftScreen. The client, or confirm here,
 * answers with a GiftConfirm naming that nonce, whether MP is given, and an amount, and the server
 * then moves energy or refuses. The fields build a fresh server and two players for each test,
 * setUp must run before anything else to learn and equip the skill, store the friendship and
 * connect the client, and stop disconnects the client before stopping the server.
 */
package dev.pellavex.tensuraheavenlyvirtues.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.client.GiftScreen;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueSavedData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class GiftExchangeTest {
    MinecraftServer server = Host.server();
    ServerPlayer a = Host.player(server, "Alba", 0, 0), b = Host.player(server, "Bram", 0, 3);
    /**
     * Set by setUp; offer and the tests press this instance.
     */
    ManasSkillInstance charity;

    /** Alba holds Charity with Gift of Abundance in her active preset, Bram is her friend, and her client is on. */
    void setUp(boolean mastered) {
        charity = Host.learn(a, Virtue.CHARITY, mastered, false);
        TensuraStorages.getAbilityFrom(a).equip(0, charity, 0);
        VirtueSavedData.get(server).addFriend(a.getUUID(), b.getUUID(), 64);
        Minecraft.getInstance().connect(a);
    }

    /** Casts Gift of Abundance past any cooldown, closes the screen and returns the offer's nonce. */
    long offer() {
        // Waiting 200 ticks lets any cooldown from a previous gift run out before the press.
        server.tick(200);
        Host.press(a, charity, 0);
        // Clearing the screen leaves the test to answer the offer itself through confirm.
        Minecraft.getInstance().setScreen(null);
        // The offer must be the last packet sent to Alba; if any other packet came last, this cast
        // throws.
        return ((VirtueNetworking.GiftOffer) a.connection.sent.getLast()).nonce();
    }

    /**
     * Sends the confirm as the client would, so it passes through the server's checks.
     */
    static void confirm(long nonce, boolean mp, double amount) {
        PacketDistributor.sendToServer(new VirtueNetworking.GiftConfirm(nonce, mp, amount));
    }

    void stop() {
        Minecraft.getInstance().disconnect();
        server.stop();
    }

    @Test
    void j2j5j90j91GiftScreenSendsTypedAmountAndEnergyMoves() {
        setUp(false);
        // Bram's magicule is set to 50 000, so the 2 500 sent below shows as 52 500.
        TensuraStorages.getExistenceFrom(b).setMagicule(50_000);
        Host.press(a, charity, 0);
        GiftScreen screen = assertInstanceOf(GiftScreen.class, Minecraft.getInstance().screen);
        // Widgets are read by position: index 1 must be the amount box and index 2 the send
        // button, so reordering the screen's children breaks these casts.
        EditBox amount = (EditBox) screen.children().get(1);
        Button send = (Button) screen.children().get(2);
        assertEquals("1000.0", amount.getValue());
        amount.setValue("");
        // With an empty amount, pressing send does nothing and the screen stays open.
        send.onPress();
        assertSame(screen, Minecraft.getInstance().screen);
        // The box accepts 15000.5 as text but the send button turns inactive; the letter inserted
        // next is rejected, leaving the text unchanged.
        amount.insertText("15000.5");
        assertFalse(send.active);
        amount.insertText("x");
        assertEquals("15000.5", amount.getValue());
        amount.setValue("");
        amount.insertText("2500");
        // A valid 2 500 sends, which closes the screen and moves the energy.
        send.onPress();
        assertNull(Minecraft.getInstance().screen);
        assertEquals(94_500, Host.mp(a));
        assertEquals(52_500, Host.mp(b));
        assertEquals(List.of("gift_sent"), Host.keys(a));
        // One successful gift sets the cooldown shown and gives one mastery.
        assertEquals(8, charity.getCoolDown(0));
        assertEquals(1, charity.getMastery());
        stop();
    }

    @Test
    void j91ConfirmChecksCapsAndPools() {
        setUp(false);
        var bEnergy = TensuraStorages.getExistenceFrom(b);
        bEnergy.setAura(0);
        long nonce = offer();
        // Three confirms move no aura: a wrong nonce, a zero amount, then the right nonce again;
        // none of them adds a message key, as the key list at the end shows.
        confirm(nonce + 1, true, 100);
        confirm(nonce, false, 0);
        confirm(nonce, false, 100);
        assertEquals(0, bEnergy.getAura());
        // An amount of 1e9 does not move everything; Bram's aura lands at 15 000.
        confirm(offer(), false, 1e9);
        assertEquals(15_000, bEnergy.getAura());
        assertEquals(85_000, TensuraStorages.getExistenceFrom(a).getAura());
        assertEquals(97_000, Host.mp(a));
        // An offer answered only after another 200 ticks is refused.
        nonce = offer();
        server.tick(200);
        confirm(nonce, false, 100);
        nonce = offer();
        // Removing the friendship between offer and confirm refuses the gift, so Bram's aura stays
        // at 15 000.
        VirtueSavedData.get(server).clearFriends(a.getUUID());
        confirm(nonce, false, 100);
        assertEquals(15_000, bEnergy.getAura());
        VirtueSavedData.get(server).addFriend(a.getUUID(), b.getUUID(), 64);
        confirm(offer(), true, 100);
        // With Alba down to 2 000 magicule the next MP gift cannot be paid, and Bram's magicule
        // stays at 0.
        TensuraStorages.getExistenceFrom(a).setMagicule(2_000);
        bEnergy.setMagicule(0);
        confirm(offer(), true, 100);
        assertEquals(List.of("gift_sent", "recipient_full", "insufficient_energy"), Host.keys(a));
        assertEquals(0, bEnergy.getMagicule());
        stop();
    }

    @Test
    void j91MasteredGiftFillsTemporaryReserve() {
        setUp(true);
        long nonce = offer();
        // The offer tells the client that the skill is mastered.
        assertTrue(((VirtueNetworking.GiftOffer) a.connection.sent.getLast()).mastered());
        confirm(nonce, true, 10_000);
        assertEquals(100_000, Host.mp(b));
        // The 10 000 confirmed ends as a 13 000 reserve on Bram, 1.3 times the amount, while his
        // MP reads 100 000.
        assertEquals(13_000, Host.reserve(b), 1e-6);
        stop();
    }
}
