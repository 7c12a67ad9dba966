/*
 * Tracks server-side cosmetic visuals for virtue features and decides which players receive their
 * packets. One-shot pulses are sent once and never stored. Persistent visuals from start are
 * stored under a Key of source, target, feature and style, and indexed by entity UUID and, for
 * FIELD visuals, by the chunks they cover. Each stored visual remembers which players were sent
 * it. reconcile, tracking and chunk compare that set with who may see it now and send full, silent
 * or removal packets. The active map and both indexes are only changed together, in start and
 * stop.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.CosmeticConfig;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.network.VisualPayload;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class VirtueVisuals {
    /**
     * Shared by every instance, so ids are unique across runtimes in one JVM run; a stored visual
     * keeps its id across updates.
     */
    private static final AtomicLong IDS = new AtomicLong();
    private final VirtueRuntime runtime;
    /**
     * byEntity holds each key under both its source and target UUID; byChunk holds it under every
     * chunk a FIELD visual covers.
     */
    private final Map<Key, Active> active = new HashMap<>();
    private final Map<UUID, Set<Key>> byEntity = new HashMap<>();
    private final Map<ChunkKey, Set<Key>> byChunk = new HashMap<>();
    /**
     * The last concealment value state saw for each entity, used to detect when viewers of private
     * visuals must be rechecked.
     */
    private final Map<UUID, Boolean> privacy = new HashMap<>();
    /**
     * Counts every packet handed to the distributor, removals included.
     */
    private long packets;
    public VirtueVisuals(VirtueRuntime runtime) { this.runtime = runtime; }
    public int size() { return active.size(); }
    public long packetCount() { return packets; }

    /**
     * Silent variants of every stored visual, stamped with the current tick.
     */
    public List<VisualPayload> snapshot() { return active.values().stream().map(a -> a.packet.silent(runtime.now())).toList(); }

    /**
     * Rechecks every visual where the owner is source or target without marking it changed, so
     * only viewers who gain or lose access get packets.
     */
    public void permissionsChanged(LivingEntity owner) {
        for (Key key : Set.copyOf(byEntity.getOrDefault(owner.getUUID(), Set.of()))) {
            var active = this.active.get(key);
            if (active != null) reconcile(active, false);
        }
    }
    /**
     * Features treated as area fields; effect ignores these.
     */
    public static boolean field(Feature feature) { return feature == Feature.EQUILIBRIUM_FIELD || feature == Feature.SANCTUARY_COVENANT || feature == Feature.IMMACULATE_DOMAIN; }

    /**
     * Every Modesty feature except SHATTERED_MASK is private whatever the concealment.
     */
    private static boolean privateFeature(Feature feature) { return feature.virtue() == Virtue.MODESTY && feature != Feature.SHATTERED_MASK; }
    /**
     * Clamps radius to 0..256 and scalar to 0..1,000,000, and keeps expiry no earlier than start.
     * Audio is set only when requested and audible. Without a target, the target UUID is NONE and
     * the entity id is -1.
     */
    private VisualPayload packet(long id, long revision, LivingEntity source, LivingEntity target, Feature feature, VisualStyle style, Vec3 origin,
                                 Vec3 end, double radius, double scalar, long start, long expiry, boolean audio) {
        return new VisualPayload(id, revision, false, source.level().dimension().location(), feature, style, source.getUUID(),
                target == null ? VisualPayload.NONE : target.getUUID(), source.getId(), target == null ? -1 : target.getId(), origin, end,
                Math.clamp(radius, 0D, 256D), Math.clamp(scalar, 0D, 1_000_000D), start, Math.max(start, expiry), runtime.now(),
                SkillAccess.mastered(source, feature), CosmeticConfig.visible(feature), audio && CosmeticConfig.audible(feature));
    }

    /**
     * Null counts as not concealed. The attribute is checked for presence first because an entity
     * may lack it; only a value above zero conceals.
     */
    private static boolean concealed(LivingEntity entity) { return entity != null && (entity.isInvisible() || entity.getAttribute(TensuraAttributes.PRESENCE_CONCEALMENT) != null && entity.getAttributeValue(TensuraAttributes.PRESENCE_CONCEALMENT) > 0D); }

    // Private visuals are only shown to the participants and to players allied with them.
    public boolean permitted(ServerPlayer viewer, LivingEntity source, LivingEntity target, VisualPayload packet) {
        // Viewers in another level are always refused.
        if (viewer.level() != source.level()) return false;
        // Private when the feature is private, or when the style is not fixed (or is BEAM) and
        // either participant is concealed. For example, a BEAM from an invisible source is
        // private, while a fixed non-beam style from the same source is not.
        boolean privateVisual = privateFeature(packet.feature()) || (!packet.style().fixed() || packet.style() == VisualStyle.BEAM)
                && (concealed(source) || concealed(target));
        // Allies must be allied with the source and, when there is a target, with the target too.
        return !privateVisual || viewer == source || viewer == target
                || Targets.ally(viewer, source) && (target == null || Targets.ally(viewer, target));
    }

    /**
     * Candidates are players in the covered chunks for FIELD visuals, otherwise players tracking
     * the source. Players tracking the target and both participants are added, then permitted
     * filters them all. The cast means the source must be in a server level.
     */
    private Set<ServerPlayer> viewers(LivingEntity source, LivingEntity target, VisualPayload packet) {
        var level = (ServerLevel) source.level();
        Set<ServerPlayer> result = new HashSet<>();
        if (packet.style() == VisualStyle.FIELD) {
            for (var chunk : fieldChunks(packet)) result.addAll(level.getChunkSource().chunkMap.getPlayers(new ChunkPos(chunk.chunk), false));
        } else result.addAll(level.getChunkSource().chunkMap.getPlayersWatching(source));
        if (target != null) result.addAll(level.getChunkSource().chunkMap.getPlayersWatching(target));
        if (source instanceof ServerPlayer player) result.add(player);
        if (target instanceof ServerPlayer player) result.add(player);
        result.removeIf(viewer -> !permitted(viewer, source, target, packet));
        return result;
    }

    /**
     * Prefers the stored participants over the server's player list; returns null for an offline
     * player, and callers then skip the packet.
     */
    private ServerPlayer player(Active active, UUID id) {
        if (active.source instanceof ServerPlayer player && player.getUUID().equals(id)) return player;
        if (active.target instanceof ServerPlayer player && player.getUUID().equals(id)) return player;
        return runtime.server().getPlayerList().getPlayer(id);
    }

    private void send(ServerPlayer player, VisualPayload packet) { PacketDistributor.sendToPlayer(player, packet); packets++; }

    /**
     * Sends a one-shot visual that is never stored, so stop and reconcile can't reach it. Returns
     * early unless the feature is visible or audio is both requested and audible. Each call uses a
     * new id, revision 1, scalar 1 and an expiry of the configured pulse seconds in ticks.
     */
    public void pulse(LivingEntity source, LivingEntity target, Feature feature, VisualStyle style, Vec3 origin, Vec3 end, double radius, boolean audio) {
        if (source == null || source.level().isClientSide || !Config.SPEC.isLoaded() || !CosmeticConfig.visible(feature)
                && (!audio || !CosmeticConfig.audible(feature))) return;
        long tick = runtime.now();
        var packet = packet(IDS.incrementAndGet(), 1, source, target, feature, style, origin, end, radius, 1, tick,
                tick + Config.ticks(CosmeticConfig.settings(feature).pulseSeconds().get()), audio);
        for (var viewer : viewers(source, target, packet)) send(viewer, packet);
    }

    public void start(LivingEntity source, LivingEntity target, Feature feature, VisualStyle style, Vec3 origin, double radius, double scalar, long expiry, boolean audio) {
        // A missing target is keyed as NONE, so stop and stopOwned must build the same key to find
        // the visual.
        Key key = new Key(source.getUUID(), target == null ? VisualPayload.NONE : target.getUUID(), feature, style);
        // A hidden feature or an expiry at or before now ends any stored visual. Audio may still
        // play once as a pulse, aimed at the target's center or, without a target, at origin.
        if (!CosmeticConfig.visible(feature) || expiry <= runtime.now()) {
            stop(key);
            if (audio && expiry > runtime.now() && CosmeticConfig.audible(feature))
                pulse(source, target, feature, style, origin, target == null ? origin : target.getBoundingBox().getCenter(), radius, true);
            return;
        }
        var old = active.get(key);
        // The state limit only blocks new visuals; updates to existing ones still go through.
        if (old == null && active.size() >= Config.VISUAL_STATE_LIMIT.get()) return;
        // Nothing changed since the last packet, so there is nothing to resend.
        if (old != null && old.packet.expiry() == expiry && old.packet.scalar() == scalar && old.packet.radius() == radius
                && old.packet.mastered() == SkillAccess.mastered(source, feature) && (!style.fixed() || old.packet.origin().equals(origin))) return;
        long tick = runtime.now();
        // Updates keep the id and start tick and raise the revision by 2, leaving revision+1 for
        // removals. For example, revision 3 becomes 5, and a removal of revision 3 carries 4.
        // Audio is requested only on the first packet.
        var packet = packet(old == null ? IDS.incrementAndGet() : old.packet.id(), old == null ? 1 : old.packet.revision() + 2,
                source, target, feature, style, origin, target == null ? origin : target.getBoundingBox().getCenter(),
                radius, scalar, old == null ? tick : old.packet.start(), expiry, old == null && audio);
        // Reusing the existing Active keeps its viewer and chunk sets across updates.
        var active = old == null ? new Active(key, source, target, packet) : old;
        active.packet = packet;
        if (old == null) {
            this.active.put(key, active);
            byEntity.computeIfAbsent(key.source, ignored -> new HashSet<>()).add(key);
            if (target != null) byEntity.computeIfAbsent(key.target, ignored -> new HashSet<>()).add(key);
        }
        // Chunks the field no longer covers are unindexed before the new set is indexed. For
        // example, a field moving from chunks {0,1} to {1,2} drops chunk 0 and adds chunk 2.
        if (style == VisualStyle.FIELD) {
            var chunks = fieldChunks(packet);
            for (var chunk : Set.copyOf(active.chunks)) if (!chunks.contains(chunk)) removeIndex(byChunk, chunk, key);
            active.chunks.clear(); active.chunks.addAll(chunks);
            for (var chunk : chunks) byChunk.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(key);
        }
        // Passing true sends the full packet to every allowed viewer, not only new ones.
        reconcile(active, true);
    }

    /**
     * Covers the square around the origin using floor division by 16, so negative coordinates
     * round down. For example, x -5 with radius 3 spans -8 to -2, both in chunk -1, while x 20
     * with radius 10 spans chunks 0 and 1.
     */
    private Set<ChunkKey> fieldChunks(VisualPayload packet) {
        Set<ChunkKey> result = new HashSet<>();
        double radius = packet.radius();
        int minX = Mth.floor((packet.origin().x - radius) / 16D), maxX = Mth.floor((packet.origin().x + radius) / 16D);
        int minZ = Mth.floor((packet.origin().z - radius) / 16D), maxZ = Mth.floor((packet.origin().z + radius) / 16D);
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) result.add(new ChunkKey(packet.dimension(), ChunkPos.asLong(x, z)));
        return result;
    }

    // Sends removals to players who lost sight of the visual and the current state to those who should see it.
    private void reconcile(Active active, boolean changed) {
        // Viewer sets hold UUIDs, so players are resolved again for removals.
        var allowed = viewers(active.source, active.target, active.packet);
        Set<UUID> next = new HashSet<>();
        for (var viewer : allowed) next.add(viewer.getUUID());
        // Players who lost access get a removal at revision+1 before anything else is sent.
        for (UUID old : Set.copyOf(active.viewers)) if (!next.contains(old)) {
            var player = player(active, old);
            if (player != null) send(player, active.packet.removal(runtime.now(), active.packet.revision() + 1));
            active.viewers.remove(old);
        }
        // After the removals, viewers is a subset of next, so any difference means new viewers.
        // The revision then rises by 2, giving newcomers a newer revision than earlier viewers
        // hold.
        if (!active.viewers.equals(next) && !changed) active.packet = withRevision(active.packet, active.packet.revision() + 2);
        for (var viewer : allowed) {
            // A change sends the full packet to all allowed viewers; otherwise only newcomers get
            // the silent variant.
            if (changed || !active.viewers.contains(viewer.getUUID())) send(viewer, changed ? active.packet : active.packet.silent(runtime.now()));
        }
        active.viewers.clear(); active.viewers.addAll(next);
    }

    /**
     * Keeps geometry and timing but restamps the current tick and passes false in the final slot,
     * which packet fills from the audio request.
     */
    private VisualPayload withRevision(VisualPayload packet, long revision) {
        return new VisualPayload(packet.id(), revision, false, packet.dimension(), packet.feature(), packet.style(),
                packet.source(), packet.target(), packet.sourceEntity(), packet.targetEntity(), packet.origin(), packet.end(),
                packet.radius(), packet.scalar(), packet.start(), packet.expiry(), runtime.now(), packet.mastered(), packet.geometry(), false);
    }

    /**
     * Skips field features, and skips a non-active feature when an origin is given. The visual
     * sits at the target's center with a size of at least 0.65, even for tiny entities.
     */
    public void effect(LivingEntity target, LivingEntity source, Feature feature, long expiry, double scalar, Vec3 origin) {
        if (field(feature) || origin != null && !feature.active()) return;
        start(source, target, feature, effectStyle(feature), target.getBoundingBox().getCenter(), Math.max(0.65D, target.getBbWidth()), scalar, expiry, true);
    }
    /**
     * stopEffect uses this same mapping to rebuild the key, so both must agree.
     */
    public static VisualStyle effectStyle(Feature feature) {
        return feature == Feature.MIRACLE_OF_EXISTENCE ? VisualStyle.SHIELD
                : feature == Feature.SHATTERED_MASK || feature == Feature.FINAL_EQUALITY ? VisualStyle.SIGIL
                : VisualStyle.feature(feature) == VisualStyle.WAVE ? VisualStyle.AURA : VisualStyle.feature(feature);
    }

    /**
     * Brings the owner's persistent visuals in line with its VirtueState. Because start skips
     * unchanged packets, repeating a call with the same state sends nothing new.
     */
    public void state(LivingEntity owner) {
        VirtueState state = runtime.find(owner);
        if (state == null) return;
        stacks(owner, Feature.UNBREAKABLE_RESOLVE, state.resolve);
        stacks(owner, Feature.RELENTLESS_EFFORT, state.momentum);
        if (state.equilibrium && SkillAccess.active(owner, Feature.ABSOLUTE_EQUILIBRIUM)) {
            // Long.MAX_VALUE means the aura never expires by time and stops only when the
            // condition fails; the scalar is 0.2 while the owner is not balanced.
            start(owner, owner, Feature.ABSOLUTE_EQUILIBRIUM, VisualStyle.AURA, owner.position(), 1D,
                    runtime.balanced(owner) ? 1D : 0.2D, Long.MAX_VALUE, false);
        } else stop(owner, owner, Feature.ABSOLUTE_EQUILIBRIUM, VisualStyle.AURA);
        // The veil visual is only started here; its scalar is 0.25 while the veil-exposure timer
        // lies in the future.
        var veil = state.effects.get(Feature.VEIL_OF_HUMBLENESS);
        if (veil != null) {
            var effect = veil.get(owner.getUUID());
            if (effect != null && effect.expiry() > runtime.now()) {
                start(owner, owner, Feature.VEIL_OF_HUMBLENESS, VisualStyle.VEIL, owner.position(), Math.max(0.65D, owner.getBbWidth()),
                        state.timers.getOrDefault("veil-exposure", 0L) > runtime.now() ? 0.25D : 1D, effect.expiry(), false);
            }
        }
        boolean hidden = concealed(owner);
        // Concealment changes who may see private visuals, so recheck the viewers.
        Boolean previous = privacy.put(owner.getUUID(), hidden);
        // previous is null the first time an owner is seen, which also forces a recheck.
        if (previous == null || previous != hidden)
            for (Key key : Set.copyOf(byEntity.getOrDefault(owner.getUUID(), Set.of()))) {
                var active = this.active.get(key);
                if (active != null) reconcile(active, false);
            }
    }
    /**
     * The count is sent as the scalar, so a changed count resends and an equal count sends
     * nothing. A zero count or an inactive skill removes the visual.
     */
    private void stacks(LivingEntity owner, Feature feature, int count) {
        if (count > 0 && SkillAccess.active(owner, feature))
            start(owner, owner, feature, VisualStyle.STACKS, owner.position(), 1, count, Long.MAX_VALUE, false);
        else stop(owner, owner, feature, VisualStyle.STACKS);
    }

    public void stop(LivingEntity source, LivingEntity target, Feature feature, VisualStyle style) {
        stop(new Key(source.getUUID(), target == null ? VisualPayload.NONE : target.getUUID(), feature, style));
    }
    public void stopEffect(LivingEntity target, Feature feature, UUID source) { stop(new Key(source, target.getUUID(), feature, effectStyle(feature))); }
    /**
     * Removals go only to players who were sent the visual. Both entity indexes and any chunk
     * indexes are cleared, so no key points to a missing visual.
     */
    private void stop(Key key) {
        var active = this.active.remove(key);
        if (active == null) return;
        for (UUID old : active.viewers) {
            var player = player(active, old);
            if (player != null) send(player, active.packet.removal(runtime.now(), active.packet.revision() + 1));
        }
        removeIndex(byEntity, key.source, key); removeIndex(byEntity, key.target, key);
        for (var chunk : active.chunks) removeIndex(byChunk, chunk, key);
    }
    /**
     * Empty sets are removed so the indexes keep no entries for entities or chunks without
     * visuals.
     */
    private static <T> void removeIndex(Map<T, Set<Key>> index, T id, Key key) {
        var keys = index.get(id); if (keys == null) return; keys.remove(key); if (keys.isEmpty()) index.remove(id);
    }

    public void stopOwned(UUID source, UUID target, Feature feature, VisualStyle style) { stop(new Key(source, target, feature, style)); }
    /**
     * Stops every visual where the owner is source or target and forgets its concealment value.
     */
    public void remove(LivingEntity owner) { privacy.remove(owner.getUUID()); for (Key key : Set.copyOf(byEntity.getOrDefault(owner.getUUID(), Set.of()))) stop(key); }
    /**
     * Stops only visuals the owner started; visuals where it is only the target remain.
     */
    public void removeSkill(LivingEntity owner, Virtue virtue) { for (Key key : Set.copyOf(byEntity.getOrDefault(owner.getUUID(), Set.of()))) if (key.source.equals(owner.getUUID()) && key.feature.virtue() == virtue) stop(key); }

    /**
     * FIELD visuals are skipped here and handled by chunk. On start, a live, permitted visual gets
     * its revision raised by 2 and is sent silently. On stop, a removal is sent only if the viewer
     * no longer qualifies through the other participant and had been sent the visual.
     */
    public void tracking(ServerPlayer viewer, LivingEntity entity, boolean start) {
        for (Key key : Set.copyOf(byEntity.getOrDefault(entity.getUUID(), Set.of()))) {
            var active = this.active.get(key); if (active == null || active.packet.style() == VisualStyle.FIELD) continue;
            if (start && active.packet.expiry() > runtime.now() && permitted(viewer, active.source, active.target, active.packet)) {
                active.packet = withRevision(active.packet, active.packet.revision() + 2); send(viewer, active.packet.silent(runtime.now())); active.viewers.add(viewer.getUUID());
            } else if (!start && active.packet.style() != VisualStyle.FIELD && !viewers(active.source, active.target, active.packet).contains(viewer)
                    && active.viewers.remove(viewer.getUUID()))
                send(viewer, active.packet.removal(runtime.now(), active.packet.revision() + 1));
        }
    }

    /**
     * On watch, a silent packet goes only to a new, permitted viewer of a live visual. On unwatch,
     * the viewer is dropped only if none of the field's other chunks is in its tracking view. For
     * example, a field on chunks 0 and 1 stays when the viewer drops chunk 0 but still tracks
     * chunk 1.
     */
    public void chunk(ServerPlayer viewer, ServerLevel level, ChunkPos position, boolean watch) {
        for (Key key : Set.copyOf(byChunk.getOrDefault(new ChunkKey(level.dimension().location(), position.toLong()), Set.of()))) {
            var active = this.active.get(key); if (active == null) continue;
            if (watch && !active.viewers.contains(viewer.getUUID()) && active.packet.expiry() > runtime.now()
                    && permitted(viewer, active.source, active.target, active.packet)) {
                active.packet = withRevision(active.packet, active.packet.revision() + 2); send(viewer, active.packet.silent(runtime.now())); active.viewers.add(viewer.getUUID());
            } else if (!watch && active.chunks.stream().noneMatch(c -> c.chunk != position.toLong() && viewer.getChunkTrackingView().contains(new ChunkPos(c.chunk))) && active.viewers.remove(viewer.getUUID()))
                send(viewer, active.packet.removal(runtime.now(), active.packet.revision() + 1));
        }
    }

    /**
     * Without a target, target holds VisualPayload.NONE.
     */
    private record Key(UUID source, UUID target, Feature feature, VisualStyle style) {}
    private record ChunkKey(ResourceLocation dimension, long chunk) {}
    /**
     * Holds the live entities for viewer checks, the latest packet, the UUIDs of players sent it,
     * and the chunks indexed for FIELD visuals, which stay empty for other styles.
     */
    private static final class Active {
        final Key key; final LivingEntity source, target; VisualPayload packet; final Set<UUID> viewers = new HashSet<>(); final Set<ChunkKey> chunks = new HashSet<>();
        Active(Key key, LivingEntity source, LivingEntity target, VisualPayload packet) { this.key = key; this.source = source; this.target = target; this.packet = packet; }
    }
}
