/*
 * Tests VirtueSavedData persistence in two ways. One test runs a full server restart with a client
 * connected to confirm that friendships and request cooldowns survive. The other writes and reads
 * the tag directly to check the schema number, one entry per friendship, and that loading skips
 * self-pairs and empty entries.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static dev.pellavex.tensuraheavenlyvirtues.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class VirtueSavedDataTest {
    @Test
    void j105FriendsAndRequestCooldownSurviveRestart() {
        MinecraftServer server = Host.server();
        ServerPlayer a = Host.player(server, "Alba", 0, 0), b = Host.player(server, "Bram", 0, 3);
        Minecraft.getInstance().connect(a);
        server.tick(1000);
        pressI(false);
        // b accepts through the click action that Host.click picks from what b received, which
        // makes a and b friends before the stop.
        run(b, click(b, 1));
        Minecraft.getInstance().disconnect();
        server.stop();
        // The new server reopens the same world folder, so anything restored came from the saved
        // data.
        MinecraftServer again = new MinecraftServer(server.getWorldFolder());
        again.start();
        a = Host.player(again, "Alba", 0, 0);
        b = Host.player(again, "Bram", 0, 3);
        assertTrue(VirtueSavedData.get(again).friends(b.getUUID(), a.getUUID()) && Targets.ally(a, b));
        Minecraft.getInstance().connect(a);
        pressI(false);
        // Right after the restart a's request yields no feedback keys, because the saved cooldown
        // still runs.
        assertTrue(keys(a).isEmpty());
        again.tick(100);
        pressI(false);
        // After 100 more ticks the request is processed and reports that they are already friends.
        assertEquals(List.of("already_friends"), keys(a));
        Minecraft.getInstance().disconnect();
        again.stop();
    }

    @Test
    void j105PairsWrittenOnceAndLoadedBothWays() {
        UUID x = UUID.randomUUID(), y = UUID.randomUUID(), z = UUID.randomUUID();
        VirtueSavedData data = new VirtueSavedData();
        // A player cannot befriend itself.
        assertFalse(data.addFriend(x, x, 64));
        assertTrue(data.addFriend(x, y, 64) && data.addFriend(y, z, 64));
        // y–x duplicates x–y, and x already has one friend, so a limit of 1 rejects x–z.
        assertFalse(data.addFriend(y, x, 64) || data.addFriend(x, z, 1));
        data.deadline(x, "divine", 42);
        CompoundTag tag = data.save(new CompoundTag(), HolderLookup.Provider.EMPTY);
        assertEquals(1, tag.getInt("schema"));
        // Two entries are saved for the two pairs, each written once.
        assertEquals(2, tag.getList("friendships", Tag.TAG_COMPOUND).size());
        CompoundTag self = new CompoundTag();
        self.putUUID("a", z);
        self.putUUID("b", z);
        tag.getList("friendships", Tag.TAG_COMPOUND).add(self);
        tag.getList("friendships", Tag.TAG_COMPOUND).add(new CompoundTag());
        // The appended self-pair and empty compound are skipped on load, which leaves z with y as
        // its only friend.
        VirtueSavedData back = VirtueSavedData.load(tag, HolderLookup.Provider.EMPTY);
        assertTrue(back.friends(y, x) && back.friends(z, y));
        assertEquals(1, back.friendCount(z));
        assertEquals(42, back.deadline(x, "divine"));
        // Clearing x's friends removes its one pair from both sides, so y is left with z alone.
        assertEquals(1, back.clearFriends(x));
        assertEquals(0, back.friendCount(x));
        assertEquals(List.of(z), List.copyOf(back.friendsOf(y)));
    }
}
