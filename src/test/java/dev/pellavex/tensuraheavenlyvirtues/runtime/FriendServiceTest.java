/*
 * Drives the friend system through a connected client. pressI(false) sends an invite from the
 * connected player to whoever it faces, and pressI(true) clears that player's friends. The invite
 * reaches the target as a translatable chat component, and click and run answer it by running the
 * command behind one of its parts. keys reads back the message keys a player was shown, which is
 * how each outcome is checked, while Targets and VirtueSavedData show the resulting alliance. The
 * config text given to Host.server sets maximumFriends or turns the feature off.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static dev.pellavex.tensuraheavenlyvirtues.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class FriendServiceTest {
    @Test
    void j2j6j86j87j89InviteByKeyAcceptByClickMakesAllies() {
        MinecraftServer server = Host.server();
        // Bram stands 3 blocks along +z, the direction a yaw of 0 faces.
        ServerPlayer a = Host.player(server, "Alba", 0, 0), b = Host.player(server, "Bram", 0, 3);
        Minecraft.getInstance().connect(a);
        assertFalse(Targets.ally(a, b));
        pressI(false);
        assertEquals(List.of("request_sent"), keys(a));
        MutableComponent invite = (MutableComponent) b.chat.getLast();
        assertEquals("tensuraheavenlyvirtues.friend.request", invite.getKey());
        // Sibling 1 of the invite is the accept part, carrying its own tooltip.
        assertEquals("tensuraheavenlyvirtues.friend.accept.tooltip", ((MutableComponent) invite.getSiblings().get(1).getStyle().getHoverEvent().getValue()).getKey());
        // Running the accept part's command as Bram returns 1 and notifies both players.
        assertEquals(1, run(b, click(b, 1)));
        assertEquals(List.of("friend_added"), keys(a));
        assertEquals(List.of("friend_added"), keys(b));
        assertTrue(Targets.ally(a, b) && Targets.ally(b, a));
        // Allies can no longer attack each other.
        assertFalse(Targets.attackable(b, a));
        Minecraft.getInstance().disconnect();
        server.stop();
    }

    @Test
    void j88ShiftIClearsFriendsAndPendingInvitesAndSuppressesInvite() {
        MinecraftServer server = Host.server();
        ServerPlayer a = Host.player(server, "Alba", 0, 0), b = Host.player(server, "Bram", 0, 3), c = Host.player(server, "Cato", 0, -3);
        VirtueSavedData saved = VirtueSavedData.get(server);
        saved.addFriend(a.getUUID(), b.getUUID(), 64);
        // Cato, facing +z toward Alba, leaves a pending invite to her.
        VirtueRuntime.get(c).friends.request(c);
        Minecraft.getInstance().connect(a);
        pressI(true);
        assertEquals(List.of("friends_cleared"), keys(a));
        // Clearing tells the removed friend nothing, in chat or on the action bar.
        assertTrue(b.chat.isEmpty() && b.actionBar.isEmpty());
        assertFalse(saved.friends(a.getUUID(), b.getUUID()) || Targets.ally(b, a));
        // Clearing also dropped Cato's pending invite, so accepting it reports it as expired.
        run(a, click(a, 1));
        assertEquals(List.of("request_expired"), keys(a));
        saved.addFriend(a.getUUID(), b.getUUID(), 64);
        pressI(true);
        // A second clear right after the first is ignored and leaves the new friendship; 20 ticks
        // later it works again.
        assertTrue(keys(a).isEmpty() && saved.friends(a.getUUID(), b.getUUID()));
        server.tick(20);
        pressI(true);
        assertEquals(List.of("friends_cleared"), keys(a));
        Minecraft.getInstance().disconnect();
        server.stop();
    }

    @Test
    void j86InviteFailuresAndCooldown() {
        MinecraftServer server = Host.server("[friendships]\nmaximumFriends = 1\n");
        ServerPlayer a = Host.player(server, "Alba", 0, 0), b = Host.player(server, "Bram", 0, 3), c = Host.player(server, "Cato", 0, 6);
        Minecraft.getInstance().connect(a);
        // Facing away from everyone gives invalid_target.
        a.setYRot(180);
        pressI(false);
        assertEquals(List.of("invalid_target"), keys(a));
        a.setYRot(0);
        pressI(false);
        // An invite pressed right after the failed one is silently dropped.
        assertTrue(keys(a).isEmpty() && b.chat.isEmpty());
        server.tick(100);
        pressI(false);
        server.tick(100);
        pressI(false);
        // After 100 ticks the invite is sent; a second one to the same player 100 ticks later
        // reports it as pending.
        assertEquals(List.of("request_sent", "request_pending"), keys(a));
        run(b, click(b, 1));
        server.tick(100);
        pressI(false);
        assertEquals(List.of("friend_added", "already_friends"), keys(a));
        // Cato turned to face Bram and Alba, who already hold one friend each, so the limit of 1
        // stops the request.
        c.setYRot(180);
        VirtueRuntime.get(c).friends.request(c);
        assertEquals(List.of("friend_limit"), keys(c));
        Minecraft.getInstance().disconnect();
        server.stop();

        server = Host.server("[friendships]\nenabled = false\n");
        a = Host.player(server, "Alba", 0, 0);
        b = Host.player(server, "Bram", 0, 3);
        VirtueSavedData.get(server).addFriend(a.getUUID(), b.getUUID(), 64);
        Minecraft.getInstance().connect(a);
        pressI(false);
        assertTrue(keys(a).isEmpty() && b.chat.isEmpty());
        // With the feature disabled, a stored friendship no longer makes the pair allies and the
        // key does nothing.
        assertFalse(Targets.ally(a, b));
        Minecraft.getInstance().disconnect();
        server.stop();
    }

    @Test
    void j87AnswerRules() {
        MinecraftServer server = Host.server("[friendships]\nmaximumFriends = 1\n");
        ServerPlayer a = Host.player(server, "Alba", 0, 0), b = Host.player(server, "Bram", 0, 3), c = Host.player(server, "Cato", 0, -3);
        Minecraft.getInstance().connect(a);
        pressI(false);
        // A token that matches no invite returns 0 and reports expired to Bram.
        assertEquals(0, run(b, "/virtuefriend accept not-a-token"));
        assertEquals(List.of("request_expired"), keys(b));
        // Alba running Bram's accept command counts as expired for her; only the invitee can
        // accept.
        run(a, click(b, 1));
        assertEquals(List.of("request_sent", "request_expired"), keys(a));
        // Part 3 of the invite rejects it; accepting afterwards reports expired.
        run(b, click(b, 3));
        assertEquals(List.of("request_rejected"), keys(a));
        run(b, click(b, 1));
        assertEquals(List.of("request_expired"), keys(b));
        server.tick(100);
        pressI(false);
        // 1200 ticks after the invite, accepting it reports expired.
        server.tick(1200);
        run(b, click(b, 1));
        assertEquals(List.of("request_expired"), keys(b));
        pressI(false);
        // The last invite goes to Cato behind; Alba now has open invites to both Bram and Cato.
        a.setYRot(180);
        server.tick(100);
        pressI(false);
        run(b, click(b, 1));
        run(c, click(c, 1));
        // Bram accepts first, so Alba reaches the limit of 1 and Cato's accept fails with
        // friend_limit.
        assertEquals(List.of("friend_limit"), keys(c));
        assertEquals(List.of("request_sent", "request_sent", "request_sent", "friend_added"), keys(a));
        Minecraft.getInstance().disconnect();
        server.stop();
    }
}
