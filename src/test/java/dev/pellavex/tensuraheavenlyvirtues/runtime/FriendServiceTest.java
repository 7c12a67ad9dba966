package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class FriendServiceTest {
    /** The I key (with or without shift) pressed on the client, then one client tick. */
    static void press(boolean shift) {
        Minecraft.getInstance().pressKey(GLFW.GLFW_KEY_I, shift);
        Minecraft.getInstance().tick();
    }

    /** The mod's action-bar messages the player got since the last call, by key. */
    static List<String> bar(ServerPlayer player) {
        List<String> keys = player.actionBar.stream().map(c -> ((MutableComponent) c).getKey().replace("tensuraheavenlyvirtues.message.", "")).toList();
        player.actionBar.clear();
        return keys;
    }

    /** The command behind [accept] (part 1) or [reject] (part 3) of the player's last chat line. */
    static String click(ServerPlayer player, int part) {
        return ((MutableComponent) player.chat.getLast()).getSiblings().get(part).getStyle().getClickEvent().getValue();
    }

    /** The player clicks: the command runs as that player. */
    static int run(ServerPlayer player, String command) {
        return player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    @Test
    void j2j5j6j86j87j89InviteByKeyAcceptByClickMakesAllies() {
        MinecraftServer server = Host.server();
        ServerPlayer a = Host.player(server, "Alba", 0, 0), b = Host.player(server, "Bram", 0, 3);
        Minecraft.getInstance().connect(a);
        assertFalse(Targets.ally(a, b));
        press(false);
        assertEquals(List.of("request_sent"), bar(a));
        MutableComponent invite = (MutableComponent) b.chat.getLast();
        assertEquals("tensuraheavenlyvirtues.friend.request", invite.getKey());
        assertEquals("tensuraheavenlyvirtues.friend.accept.tooltip", ((MutableComponent) invite.getSiblings().get(1).getStyle().getHoverEvent().getValue()).getKey());
        assertEquals(1, run(b, click(b, 1)));
        assertEquals(List.of("friend_added"), bar(a));
        assertEquals(List.of("friend_added"), bar(b));
        assertTrue(Targets.ally(a, b) && Targets.ally(b, a));
        assertFalse(Targets.attackable(b, a));
        assertTrue(ModList.get().getModContainerById("tensuraheavenlyvirtues").orElseThrow().getCustomExtension(IConfigScreenFactory.class).isPresent());
        Minecraft.getInstance().disconnect();
        server.stop();
    }

    @Test
    void j88ShiftIClearsFriendsAndPendingInvitesAndSuppressesInvite() {
        MinecraftServer server = Host.server();
        ServerPlayer a = Host.player(server, "Alba", 0, 0), b = Host.player(server, "Bram", 0, 3), c = Host.player(server, "Cato", 0, -3);
        VirtueSavedData saved = VirtueSavedData.get(server);
        saved.addFriend(a.getUUID(), b.getUUID(), 64);
        VirtueRuntime.get(c).friends.request(c);
        Minecraft.getInstance().connect(a);
        press(true);
        assertEquals(List.of("friends_cleared"), bar(a));
        assertTrue(b.chat.isEmpty() && b.actionBar.isEmpty());
        assertFalse(saved.friends(a.getUUID(), b.getUUID()) || Targets.ally(b, a));
        run(a, click(a, 1));
        assertEquals(List.of("request_expired"), bar(a));
        saved.addFriend(a.getUUID(), b.getUUID(), 64);
        press(true);
        assertTrue(bar(a).isEmpty() && saved.friends(a.getUUID(), b.getUUID()));
        server.tick(20);
        press(true);
        assertEquals(List.of("friends_cleared"), bar(a));
        Minecraft.getInstance().disconnect();
        server.stop();
    }

    @Test
    void j86InviteFailuresAndCooldown() {
        MinecraftServer server = Host.server("[friendships]\nmaximumFriends = 1\n");
        ServerPlayer a = Host.player(server, "Alba", 0, 0), b = Host.player(server, "Bram", 0, 3), c = Host.player(server, "Cato", 0, 6);
        Minecraft.getInstance().connect(a);
        a.setYRot(180);
        press(false);
        assertEquals(List.of("invalid_target"), bar(a));
        a.setYRot(0);
        press(false);
        assertTrue(bar(a).isEmpty() && b.chat.isEmpty());
        server.tick(100);
        press(false);
        server.tick(100);
        press(false);
        assertEquals(List.of("request_sent", "request_pending"), bar(a));
        run(b, click(b, 1));
        server.tick(100);
        press(false);
        assertEquals(List.of("friend_added", "already_friends"), bar(a));
        c.setYRot(180);
        VirtueRuntime.get(c).friends.request(c);
        assertEquals(List.of("friend_limit"), bar(c));
        Minecraft.getInstance().disconnect();
        server.stop();

        server = Host.server("[friendships]\nenabled = false\n");
        a = Host.player(server, "Alba", 0, 0);
        b = Host.player(server, "Bram", 0, 3);
        VirtueSavedData.get(server).addFriend(a.getUUID(), b.getUUID(), 64);
        Minecraft.getInstance().connect(a);
        press(false);
        assertTrue(bar(a).isEmpty() && b.chat.isEmpty());
        assertFalse(Targets.ally(a, b));
        Minecraft.getInstance().disconnect();
        server.stop();
    }

    @Test
    void j87AnswerRules() {
        MinecraftServer server = Host.server("[friendships]\nmaximumFriends = 1\n");
        ServerPlayer a = Host.player(server, "Alba", 0, 0), b = Host.player(server, "Bram", 0, 3), c = Host.player(server, "Cato", 0, -3);
        Minecraft.getInstance().connect(a);
        press(false);
        assertEquals(0, run(b, "/virtuefriend accept not-a-token"));
        assertEquals(List.of("request_expired"), bar(b));
        run(a, click(b, 1));
        assertEquals(List.of("request_sent", "request_expired"), bar(a));
        run(b, click(b, 3));
        assertEquals(List.of("request_rejected"), bar(a));
        run(b, click(b, 1));
        assertEquals(List.of("request_expired"), bar(b));
        server.tick(100);
        press(false);
        server.tick(1200);
        run(b, click(b, 1));
        assertEquals(List.of("request_expired"), bar(b));
        press(false);
        a.setYRot(180);
        server.tick(100);
        press(false);
        run(b, click(b, 1));
        run(c, click(c, 1));
        assertEquals(List.of("friend_limit"), bar(c));
        assertEquals(List.of("request_sent", "request_sent", "request_sent", "friend_added"), bar(a));
        Minecraft.getInstance().disconnect();
        server.stop();
    }
}
