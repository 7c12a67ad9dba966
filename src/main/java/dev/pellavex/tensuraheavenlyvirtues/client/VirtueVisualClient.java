/*
 * Handles virtue visual payloads on the client. Each incoming payload passes through a shared
 * timeline, may trigger a rate-limited local sound, and, if it is a freshly started geometry
 * effect, queues a one-shot particle burst. Every client tick advances and trims the timeline,
 * records recent source positions for trail-style entries, and drains the burst queue under a
 * particle budget. All state is static and is wiped whenever the client level object changes, so
 * ensureLevel runs before any of it is touched. Entities leaving a client level are removed from
 * the timeline and from pending bursts anchored to them.
 */
package dev.pellavex.tensuraheavenlyvirtues.client;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.config.CosmeticConfig;
import dev.pellavex.tensuraheavenlyvirtues.mixin.LevelEntityLookupAccessor;
import dev.pellavex.tensuraheavenlyvirtues.network.VisualPayload;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualAttachment;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualTimeline;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.joml.Vector3f;

public final class VirtueVisualClient {
    /**
     * Holds the accepted payloads; receive and tick both update this single instance.
     */
    public static final VisualTimeline TIMELINE = new VisualTimeline();
    /**
     * Filled by receive, capped at 64 pending entries, and fully drained on the next tick.
     */
    private static final ArrayDeque<VisualPayload> BURSTS = new ArrayDeque<>();
    /**
     * Trail points per payload id, oldest first, at most 16 each.
     */
    private static final Map<Long, ArrayDeque<Vec3>> TRAILS = new HashMap<>();
    /**
     * Maps a virtue/cell key to the game tick at which it may sound again.
     */
    private static final Map<String, Long> SOUND_COOLDOWNS = new HashMap<>();
    private static ClientLevel currentLevel;
    /**
     * Start tick of the current 20-tick sound window; sounds counts plays within it.
     */
    private static long soundWindow;
    private static int sounds;

    private VirtueVisualClient() {
    }

    public static void receive(VisualPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Later steps read config values, so payloads are dropped until a level exists and the
        // spec is loaded.
        if (mc.level == null || !Config.SPEC.isLoaded()) {
            return;
        }
        // Resets every cache first if this payload arrived in a different level object, so entries
        // from a previous world never mix in.
        ensureLevel(mc.level);
        long tick = mc.level.getGameTime();
        // Rejected payloads produce neither sound nor burst.
        if (!TIMELINE.accept(p, mc.level.dimension().location(), tick,
            ClientVisualConfig.CACHE.get())) {
            return;
        }
        // Sound plays only for live payloads whose expiry lies after their server tick.
        if (p.sound() && !p.removed() && p.expiry() > p.serverTick()) {
            sound(p, tick);
        }
        // A burst fires only on the initial send: first revision, with start equal to the server
        // tick. A revision-2 update of the same effect is not burst again.
        if (p.geometry() && p.start() == p.serverTick() && p.revision() == 1L
            && BURSTS.size() < 64) {
            BURSTS.addLast(p);
        }
    }

    /**
     * Compared by reference; mc.level turning null also counts as a change and clears everything.
     */
    private static void ensureLevel(ClientLevel level) {
        if (currentLevel != level) {
            TIMELINE.clear();
            BURSTS.clear();
            TRAILS.clear();
            SOUND_COOLDOWNS.clear();
            sounds = 0;
            soundWindow = 0L;
            currentLevel = level;
        }
    }

    public static void entityLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide()) {
            return;
        }
        UUID id = event.getEntity().getUUID();
        TIMELINE.forget(id);
        // Fixed-style bursts keep their stored coordinates and survive. Bursts that follow an
        // entity by id are dropped.
        BURSTS.removeIf(p -> !p.style().fixed() && (p.source().equals(id) || p.target().equals(id)));
    }

    public static void tick(ClientTickEvent.Post ignored) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the null check so that leaving a world still clears all state.
        ensureLevel(mc.level);
        if (mc.level == null) {
            return;
        }
        long tick = mc.level.getGameTime();
        TIMELINE.tick(tick);
        TIMELINE.trim(ClientVisualConfig.CACHE.get());
        SOUND_COOLDOWNS.values().removeIf(deadline -> deadline <= tick);
        // With quality OFF the timeline is still maintained, but no trails or particles are kept.
        if (ClientVisualConfig.QUALITY.get() == ClientVisualConfig.Quality.OFF) {
            BURSTS.clear();
            TRAILS.clear();
            return;
        }
        // Discards trails whose payload is no longer in the timeline.
        TRAILS.keySet().removeIf(id -> !TIMELINE.contains(id));
        for (VisualTimeline.Entry entry : TIMELINE.entries()) {
            if (entry.packet().style() != VisualStyle.TRAIL) {
                continue;
            }
            Vec3 pos = position(entry.packet(), true, 1.0F);
            if (pos == null) {
                TRAILS.remove(entry.packet().id());
                continue;
            }
            ArrayDeque<Vec3> trail = TRAILS.computeIfAbsent(entry.packet().id(), key -> new ArrayDeque<>());
            // Only record a new point once the source has actually moved
            if (trail.isEmpty() || trail.peekLast().distanceToSqr(pos) > 0.01) {
                trail.addLast(pos);
                // Keeps only the newest 16 points.
                if (trail.size() > 16) {
                    trail.removeFirst();
                }
            }
        }
        int budget = ClientVisualConfig.PARTICLES.get();
        // LOW quality quarters the budget, e.g. 200 becomes 50.
        if (ClientVisualConfig.QUALITY.get() == ClientVisualConfig.Quality.LOW) {
            budget /= 4;
        }
        // The queue is emptied every tick; bursts skipped for budget, distance or dimension are
        // discarded, not deferred.
        while (!BURSTS.isEmpty()) {
            VisualPayload p = BURSTS.removeFirst();
            if (!p.dimension().equals(mc.level.dimension().location())
                || !p.geometry() || !CosmeticConfig.visible(p.feature()) || budget <= 0) {
                continue;
            }
            // Fixed styles use stored points: BEAM uses its end, the others their origin. Moving
            // styles resolve the source side when there is no target, otherwise the target side.
            Vec3 point = p.style().fixed() ? p.style() == VisualStyle.BEAM ? p.end() : p.origin()
                : position(p, p.target().equals(VisualPayload.NONE), 1.0F);
            if (point == null || mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(point)
                > Math.pow(ClientVisualConfig.DISTANCE.get(), 2)) {
                continue;
            }
            // Unpacks 0xRRGGBB into 0..1 channels, e.g. 0xFF8000 gives (1.0, 0.502, 0.0).
            int color = CosmeticConfig.color(p.feature(), false);
            Vector3f rgb = new Vector3f((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F,
                (color & 255) / 255.0F);
            // Intensity times 8, or times 4 with reduced flash, is truncated and then capped by
            // the remaining budget. For example, 1.5 × 8 = 12 with 10 budget left yields 10.
            int count = Math.min(budget, (int) (CosmeticConfig.settings(p.feature()).intensity().get()
                * (ClientVisualConfig.REDUCED_FLASH.get() ? 4 : 8)));
            // Spawn the burst as a small outward-drifting ring
            for (int i = 0; i < count; i++) {
                double angle = Math.PI * 2 * i / Math.max(1, count);
                mc.level.addParticle(new DustParticleOptions(rgb, 0.7F), point.x + Math.cos(angle) * 0.2,
                    point.y + 0.15, point.z + Math.sin(angle) * 0.2, Math.cos(angle) * 0.015, 0.015,
                    Math.sin(angle) * 0.015);
            }
            budget -= count;
        }
    }

    public static Vec3 position(VisualPayload p, boolean source, float partial) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? null : VisualAttachment.position(p, source, partial, mc.player,
            ((LevelEntityLookupAccessor) mc.level).heavenlyVirtues$entityLookup());
    }

    /**
     * Unknown ids yield a new empty deque rather than null.
     */
    public static Iterable<Vec3> trail(long id) {
        return TRAILS.getOrDefault(id, new ArrayDeque<>());
    }

    private static void sound(VisualPayload p, long tick) {
        if (!ClientVisualConfig.SOUNDS.get() || ClientVisualConfig.VOLUME.get() <= 0.0
            || !CosmeticConfig.audible(p.feature())) {
            return;
        }
        // Rate limit sounds per 20-tick window
        if (tick >= soundWindow + 20L) {
            soundWindow = tick;
            sounds = 0;
        }
        // The window resets at 20 ticks. With a window starting at tick 100, tick 119 still counts
        // toward it and tick 120 starts a new one.
        if (sounds >= ClientVisualConfig.SOUND_RATE.get()) {
            return;
        }
        Vec3 pos = p.style().fixed() ? p.origin() : position(p, true, 1.0F);
        if (pos == null) {
            return;
        }
        // Suppress repeats of the same virtue within a 4-block cell for a few ticks
        String group = p.feature().virtue().name() + "/" + (int) Math.floor(pos.x / 4) + "/"
            + (int) Math.floor(pos.y / 4) + "/" + (int) Math.floor(pos.z / 4);
        // Cells come from floor division, so x = -1 falls in cell -1 and x = 3 in cell 0.
        if (SOUND_COOLDOWNS.getOrDefault(group, 0L) > tick) {
            return;
        }
        // Blocks this virtue/cell group for the next 4 ticks.
        SOUND_COOLDOWNS.put(group, tick + 4L);
        sounds++;
        String sound = switch (p.feature()) {
            case SACRED_LANCE, FINAL_EQUALITY, IMMACULATE_DOMAIN, LIGHT_OF_CELEBRATION ->
                "tensura:ability.cast.light_cast";
            case GIFT_OF_ABUNDANCE, PURIFICATION, DAWNS_EMBRACE, MIRACLE_OF_EXISTENCE,
                 EMPATHIC_RESONANCE -> "tensura:ability.cast.generic_heal";
            case UNRELENTING_STRIDE, THOUSANDFOLD_ENDEAVOR ->
                "tensura:ability.instant_move.start";
            case VEIL_OF_HUMBLENESS, NAMELESS_EXISTENCE, CONCEALED_EXISTENCE, TRUE_IDENTITY ->
                "minecraft:entity.allay.item_given";
            case SOUL_BOND, DIVINE_DISTRIBUTION, COLLECTIVE_MIRACLE ->
                "minecraft:block.amethyst_block.resonate";
            default -> "minecraft:block.amethyst_block.chime";
        };
        // An id with no registered sound ends here without playing.
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(sound));
        if (event == null) {
            return;
        }
        // Mastery adds 0.1 and the result is capped at 2.0, e.g. 1.95 becomes 2.0.
        float pitch = (float) Math.min(2.0, CosmeticConfig.settings(p.feature()).soundPitch().get()
            + (p.mastered() ? 0.1 : 0.0));
        // The final volume is the global client volume times the per-feature volume.
        Minecraft.getInstance().level.playLocalSound(pos.x, pos.y, pos.z, event, SoundSource.PLAYERS,
            (float) (ClientVisualConfig.VOLUME.get() * CosmeticConfig.settings(p.feature()).soundVolume().get()), pitch, false);
    }
}
