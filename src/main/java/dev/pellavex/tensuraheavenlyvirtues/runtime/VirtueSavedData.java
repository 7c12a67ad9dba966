/*
 * Stores per-world data in the overworld's data storage under the name "tensuraheavenlyvirtues": a
 * symmetric friendship graph between player UUIDs and named long deadlines per owner. get loads
 * the stored copy or creates an empty one, and every method that changes data calls setDirty so
 * storage writes it again. save writes each friendship once as an edge and each deadline as its
 * own entry, and load rebuilds both maps from those lists, restoring each edge in both directions.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class VirtueSavedData extends SavedData {
    /**
     * Adjacency sets; addFriend and load add both directions and clearFriends removes both, so a
     * pair appears in both sets.
     */
    private final Map<UUID, Set<UUID>> friends = new HashMap<>();
    /**
     * Owner to deadline key to value; absent entries read as 0.
     */
    private final Map<UUID, Map<String, Long>> deadlines = new HashMap<>();

    /**
     * The constructor supplies an empty instance when nothing is stored; otherwise load reads the
     * stored tag.
     */
    public static VirtueSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(VirtueSavedData::new,
                        VirtueSavedData::load), "tensuraheavenlyvirtues");
    }

    /**
     * True only when each side lists the other.
     */
    public boolean friends(UUID first, UUID second) {
        return friends.getOrDefault(first, Set.of()).contains(second)
                && friends.getOrDefault(second, Set.of()).contains(first);
    }

    public int friendCount(UUID player) {
        return friends.getOrDefault(player, Set.of()).size();
    }

    public Set<UUID> friendsOf(UUID player) {
        return Set.copyOf(friends.getOrDefault(player, Set.of()));
    }

    /**
     * Refuses a self pair, an existing pair or either side already at the limit; with limit 3 and
     * first holding 3 friends, nothing changes and false is returned.
     */
    public boolean addFriend(UUID first, UUID second, int limit) {
        if (first.equals(second) || friends(first, second) || friendCount(first) >= limit || friendCount(second) >= limit) return false;
        friends.computeIfAbsent(first, ignored -> new HashSet<>()).add(second);
        friends.computeIfAbsent(second, ignored -> new HashSet<>()).add(first);
        setDirty();
        return true;
    }

    /**
     * Returns how many links were removed; partner sets left empty are dropped, and nothing is
     * marked dirty when the player had no entry.
     */
    public int clearFriends(UUID player) {
        Set<UUID> removed = friends.remove(player);
        if (removed == null) return 0;
        for (UUID other : removed) {
            Set<UUID> reciprocal = friends.get(other);
            if (reciprocal == null) continue;
            reciprocal.remove(player);
            if (reciprocal.isEmpty()) friends.remove(other);
        }
        setDirty();
        return removed.size();
    }

    public long deadline(UUID owner, String key) {
        return deadlines.getOrDefault(owner, Map.of()).getOrDefault(key, 0L);
    }

    /**
     * Overwrites any earlier value for the same owner and key.
     */
    public void deadline(UUID owner, String key, long deadline) {
        deadlines.computeIfAbsent(owner, ignored -> new HashMap<>()).put(key, deadline);
        setDirty();
    }

    public static VirtueSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        VirtueSavedData data = new VirtueSavedData();
        ListTag edges = tag.getList("friendships", Tag.TAG_COMPOUND);
        for (int i = 0; i < edges.size(); i++) {
            CompoundTag edge = edges.getCompound(i);
            // Edges missing either UUID, and self pairs, are skipped; adding both directions
            // merges duplicate or reversed edges.
            if (!edge.hasUUID("a") || !edge.hasUUID("b")) continue;
            UUID first = edge.getUUID("a");
            UUID second = edge.getUUID("b");
            if (first.equals(second)) continue;
            data.friends.computeIfAbsent(first, ignored -> new HashSet<>()).add(second);
            data.friends.computeIfAbsent(second, ignored -> new HashSet<>()).add(first);
        }
        ListTag timers = tag.getList("deadlines", Tag.TAG_COMPOUND);
        for (int i = 0; i < timers.size(); i++) {
            CompoundTag timer = timers.getCompound(i);
            if (!timer.hasUUID("owner")) continue;
            data.deadlines.computeIfAbsent(timer.getUUID("owner"), ignored -> new HashMap<>())
                    .put(timer.getString("key"), timer.getLong("until"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("schema", 1);
        ListTag edges = new ListTag();
        // Friendships are symmetric, so each pair is written once.
        friends.forEach((first, partners) -> partners.forEach(second -> {
            // Only the direction from the smaller UUID is written, so pair (A, B) with A before B
            // becomes one edge a=A, b=B.
            if (first.compareTo(second) >= 0) return;
            CompoundTag edge = new CompoundTag();
            edge.putUUID("a", first);
            edge.putUUID("b", second);
            edges.add(edge);
        }));
        tag.put("friendships", edges);
        ListTag timers = new ListTag();
        // One compound per owner and key, holding "owner", "key" and "until".
        deadlines.forEach((owner, entries) -> entries.forEach((key, until) -> {
            CompoundTag timer = new CompoundTag();
            timer.putUUID("owner", owner);
            timer.putString("key", key);
            timer.putLong("until", until);
            timers.add(timer);
        }));
        tag.put("deadlines", timers);
        return tag;
    }
}
