/*
 * Draws the client-side virtue effects once per frame, after particles. It collects the live
 * timeline entries and drops those that are expired, hidden by cosmetic settings, too far from the
 * camera or outside the frustum. The rest are sorted by style priority and then by distance, and
 * up to a configured cap are drawn into one glow batch. A second batch then adds field boundaries,
 * but only for the run of FIELD entries at the head of the sorted list. All shapes come from
 * line(), which turns each segment into a camera-facing quad with camera-relative vertices; ring()
 * reads the shared unit-circle table.
 */
package dev.pellavex.tensuraheavenlyvirtues.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.config.CosmeticConfig;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.network.VisualPayload;
import dev.pellavex.tensuraheavenlyvirtues.visual.FieldBoundary;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualTimeline;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class VirtueVisualRenderer {
    /**
     * Both render types are translucent and emissive, so effects ignore world lighting; the glow
     * and boundary passes differ only in texture and are batched separately.
     */
    private static final RenderType GLOW_TYPE = RenderType.entityTranslucentEmissive(ResourceLocation.parse("tensuraheavenlyvirtues:textures/effect/glow.png"), false);
    private static final RenderType BOUNDARY_TYPE = RenderType.entityTranslucentEmissive(ResourceLocation.parse("tensuraheavenlyvirtues:textures/effect/boundary.png"), false);
    /**
     * The table has 97 points, 96 segments plus a closing point, since index 96 is angle 2π and
     * lands back on index 0; ring() can then walk 0..96 inclusive without wrapping.
     */
    private static final double[][] CIRCLE = new double[97][2];

    static {
        for (int i = 0; i < CIRCLE.length; i++) {
            double a = Math.PI * 2 * i / 96;
            CIRCLE[i][0] = Math.cos(a);
            CIRCLE[i][1] = Math.sin(a);
        }
    }

    private VirtueVisualRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        // Leaves at once on any other stage, or when effects are turned off.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ClientVisualConfig.QUALITY.get() == ClientVisualConfig.Quality.OFF) return;
        Minecraft mc = Minecraft.getInstance();
        // Config values are read while drawing, so nothing is drawn until the spec is loaded.
        if (mc.level == null || !Config.SPEC.isLoaded()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional game time, so ages and fades change smoothly between ticks.
        double tick = mc.level.getGameTime() + partial;
        Vec3 camera = event.getCamera().getPosition();
        double distance = ClientVisualConfig.DISTANCE.get();
        ArrayList<VisualTimeline.Entry> visible = new ArrayList<>();
        for (VisualTimeline.Entry entry : VirtueVisualClient.TIMELINE.entries()) {
            VisualPayload p = entry.packet();
            if (entry.remaining(tick) <= 0 || !CosmeticConfig.visible(p.feature())) continue;
            // Fixed styles stay at their origin; the others follow an entity through position(),
            // whose flag is true exactly when the payload has no target.
            Vec3 center = p.style().fixed() ? p.origin() : VirtueVisualClient.position(p, p.target().equals(VisualPayload.NONE), partial);
            // Squared comparison against the view distance grown by the effect radius, e.g.
            // distance 64 and radius 6 give a limit of 70² = 4900.
            if (center == null || center.distanceToSqr(camera) > Math.pow(distance + p.radius(), 2)) continue;
            // A field's box is exactly its radius; other styles get at least 2 blocks so that
            // glyphs and motifs reaching past a small radius are not culled too early.
            double extent = p.style() == VisualStyle.FIELD ? p.radius() : Math.max(2, p.radius());
            AABB bounds = new AABB(center, center).inflate(extent);
            if (p.style() == VisualStyle.BEAM) bounds = new AABB(p.origin(), p.end()).inflate(1);
            // A tether is boxed between its two ends, and it is dropped if either end has no
            // position.
            if (p.style() == VisualStyle.TETHER) {
                Vec3 a = VirtueVisualClient.position(p, true, partial), b = VirtueVisualClient.position(p, false, partial);
                if (a == null || b == null) continue;
                bounds = new AABB(a, b).inflate(1);
            }
            // A trail's box also covers the points it has left behind.
            if (p.style() == VisualStyle.TRAIL) for (Vec3 point : VirtueVisualClient.trail(p.id())) bounds = bounds.minmax(new AABB(point, point).inflate(1));
            // Only entries whose box the frustum can see go on to sorting.
            if (!event.getFrustum().isVisible(bounds)) continue;
            visible.add(entry);
        }
        // Ascending priority and then ascending squared distance, so when the cap cuts the list it
        // keeps the lowest priority values and the nearest effects.
        visible.sort(Comparator.comparingInt((VisualTimeline.Entry e) -> e.packet().style().priority())
                .thenComparingDouble(e -> {
                    VisualPayload p = e.packet();
                    return (p.style().fixed() ? p.origin() : VirtueVisualClient.position(p, p.target().equals(VisualPayload.NONE), partial))
                            .distanceToSqr(camera);
                }));
        int maximum = ClientVisualConfig.EFFECTS.get();
        // Low quality halves the cap but never goes below 8, e.g. 40 gives 20 and 12 gives 8.
        if (ClientVisualConfig.QUALITY.get() == ClientVisualConfig.Quality.LOW) maximum = Math.max(8, maximum / 2);
        PoseStack poses = event.getPoseStack();
        // Pushed here and popped on both exit paths below.
        poses.pushPose();
        VertexConsumer c = mc.renderBuffers().bufferSource().getBuffer(GLOW_TYPE);
        Matrix4f m = poses.last().pose();
        int count = Math.min(maximum, visible.size());
        // Only the first count sorted entries are drawn; the rest are skipped this frame.
        for (int i = 0; i < count; i++) draw(c, m, visible.get(i), camera, tick, partial);
        // The glow batch is flushed before the boundary buffer is requested.
        mc.renderBuffers().bufferSource().endBatch(GLOW_TYPE);
        // Boundaries are drawn only when the first sorted entry is a field; if it is not, or
        // nothing is visible, the pose is popped and the method ends.
        if (count <= 0 || visible.getFirst().packet().style() != VisualStyle.FIELD) {
            poses.popPose();
            return;
        }
        VertexConsumer boundary = mc.renderBuffers().bufferSource().getBuffer(BOUNDARY_TYPE);
        int steps = switch (ClientVisualConfig.QUALITY.get()) {
            case LOW -> 24;
            case HIGH -> 96;
            default -> 48;
        };
        for (int i = 0; i < count; i++) {
            VisualTimeline.Entry entry = visible.get(i);
            VisualPayload p = entry.packet();
            // Stops at the first non-field entry, so only fields sorted ahead of every other style
            // get boundaries.
            if (p.style() != VisualStyle.FIELD) break;
            CosmeticConfig.Settings settings = CosmeticConfig.settings(p.feature());
            // Fades in over 3 ticks and out over the last 5, e.g. age 1.5 with 10 ticks left gives
            // 0.5 × 1 = 0.5.
            double fade = Math.min(1, entry.age(tick) / 3) * Math.min(1, entry.remaining(tick) / 5);
            // FieldBoundary hands back each segment with its width, opacity and accent flag; each
            // one becomes a line in the feature's primary or accent color.
            FieldBoundary.emit(p.origin(), p.radius(), p.mastered(), steps, settings.scale().get(), settings.opacity().get() * fade, settings.intensity().get(), (a, b, width, opacity, accent) -> line(boundary, m, a, b, width, color(CosmeticConfig.color(p.feature(), accent), opacity), camera));
        }
        mc.renderBuffers().bufferSource().endBatch(BOUNDARY_TYPE);
        poses.popPose();
    }

    /**
     * Draws one entry into the glow buffer: it works out the center, alpha and both colors, draws
     * the style's shape, and then overlays the feature's motif.
     */
    private static void draw(VertexConsumer c, Matrix4f m, VisualTimeline.Entry entry, Vec3 camera, double tick, float partial) {
        VisualPayload p = entry.packet();
        CosmeticConfig.Settings settings = CosmeticConfig.settings(p.feature());
        Vec3 center = p.style().fixed() ? p.origin() : VirtueVisualClient.position(p, p.target().equals(VisualPayload.NONE), partial);
        if (center == null) return;
        double scale = settings.scale().get();
        double age = entry.age(tick);
        // Rotation grows 0.035 radians per tick, and the id-based offset stops effects that start
        // together from turning in lockstep.
        double phase = age * .035 + p.id() % 37;
        double fade = Math.min(1, age / 3) * Math.min(1, entry.remaining(tick) / 5);
        // Intensity can raise alpha by at most 1.5 times; color() clamps the result to a byte.
        double alpha = settings.opacity().get() * fade * Math.min(1.5, settings.intensity().get());
        Minecraft mc = Minecraft.getInstance();
        // Tracking effects on the local player are dimmed by the first-person factor while the
        // camera is in first person.
        if (!p.style().fixed() && mc.player != null && p.target().equals(mc.player.getUUID()) && mc.options.getCameraType().isFirstPerson())
            alpha *= ClientVisualConfig.FIRST_PERSON.get();
        // For these two features the payload's scalar also scales alpha.
        if (p.feature() == Feature.ABSOLUTE_EQUILIBRIUM || p.feature() == Feature.VEIL_OF_HUMBLENESS)
            alpha *= p.scalar();
        int primary = color(CosmeticConfig.color(p.feature(), false), alpha);
        // The accent color is 80 percent as opaque as the primary.
        int accent = color(CosmeticConfig.color(p.feature(), true), alpha * .8);
        int steps = switch (ClientVisualConfig.QUALITY.get()) {
            case LOW -> 24;
            case HIGH -> 96;
            default -> 48;
        };
        double width = .045 * scale;
        // Shield radius is clamped to 0.65..2.5 blocks whatever the payload radius is.
        double body = Math.max(.65, Math.min(2.5, p.radius()));
        switch (p.style()) {
            case WAVE -> {
                // A wave grows across its lifetime, at least 1 tick long, e.g. length 20 at age 10
                // with radius 6 gives a ring of radius 3, and never less than 0.3.
                double length = Math.max(1, p.expiry() - p.start());
                double progress = Math.min(1, age / length);
                double radius = Math.max(.3, p.radius() * progress);
                ring(c, m, center, radius, 0, width * 1.5, primary, steps, 0, camera);
                if (p.mastered()) ring(c, m, center.add(0, .25, 0), radius * .85, 0, width, accent, steps, 0, camera);
                // The glyph radius is capped at 2; the miracle feature gets 7 sides, every other
                // feature 5.
                glyph(c, m, center, Math.min(2, radius), p.feature() == Feature.MIRACLE_OF_EXISTENCE ? 7 : 5, primary, accent, camera);
            }
            case IMPACT -> {
                // A vertical ring (axis 1) grows from 0.35 to 0.35 + 0.8 × scale over 8 ticks,
                // with six spokes 60° apart in the same plane.
                ring(c, m, center, .35 + Math.min(1, age / 8) * .8 * scale, 1, width, primary, steps, phase, camera);
                for (int i = 0; i < 6; i++) {
                    double a = Math.PI * i / 3;
                    line(c, m, center, center.add(Math.cos(a) * scale, Math.sin(a) * scale, 0), width * .6, accent, camera);
                }
            }
            case AURA -> {
                double radius = .72 * scale;
                ring(c, m, center.add(0, -.35, 0), radius, 0, width, primary, steps, phase, camera);
                ring(c, m, center.add(0, .4, 0), radius * .85, 0, width * .7, accent, steps, -phase, camera);
                if (p.mastered()) ring(c, m, center, radius, 1, width * .6, accent, steps, phase * .5, camera);
                // Sides come from the virtue's ordinal plus 3, and glyph() clamps them to 3..12.
                glyph(c, m, center.add(0, -.3, 0), .35 * scale, p.feature().virtue().ordinal() + 3, primary, accent, camera);
            }
            case SHIELD -> {
                ring(c, m, center, body, 0, width, primary, steps, phase, camera);
                ring(c, m, center, body, 1, width, accent, steps, -phase, camera);
                for (int i = 0; i < 6; i++) {
                    double a = Math.PI * i / 3 + phase * .2;
                    Vec3 mid = center.add(Math.cos(a) * body, 0, Math.sin(a) * body);
                    diamond(c, m, mid, .28 * scale, primary, accent, camera);
                }
                if (p.mastered()) ring(c, m, center, body * 1.12, 2, width * .7, accent, steps, 0, camera);
            }
            case FIELD -> {
                // A thick, faint ground ring at 25 percent alpha, raised slightly so it does not
                // z-fight with the floor.
                ring(c, m, center.add(0, .07, 0), p.radius(), 0, width * 3, color(CosmeticConfig.color(p.feature(), false), alpha * .25), steps, 0, camera);
                glyph(c, m, center.add(0, .08, 0), Math.min(3, p.radius() * .3), p.feature().virtue().ordinal() + 3, primary, accent, camera);
            }
            case BEAM -> {
                double progress = 1;
                // A lance fired as a projectile draws its beam growing outward; progress reaches 1
                // when age × speed reaches 4, e.g. speed 0.5 takes 8 ticks, and a speed of zero or
                // less shows the full beam.
                if (p.feature() == Feature.SACRED_LANCE && Config.part(p.feature(), "projectile")) {
                    double speed = Config.value(p.feature(), "projectileSpeed", p.mastered());
                    progress = speed <= 0 ? 1 : Math.min(1, age * speed / 4);
                }
                Vec3 end = p.origin().lerp(p.end(), progress);
                line(c, m, p.origin(), end, width * 3, color(CosmeticConfig.color(p.feature(), true), alpha * .3), camera);
                line(c, m, p.origin(), end, width * .65, primary, camera);
                Vec3 dir = end.subtract(p.origin()).normalize();
                // For a vertical beam the cross product with up is near zero, so the arrowhead
                // falls back to the X axis.
                Vec3 side = dir.cross(new Vec3(0, 1, 0)).normalize();
                if (side.lengthSqr() < .01) side = new Vec3(1, 0, 0);
                // The two arrowhead barbs run back 0.9 × scale along the beam and out 0.22 × scale
                // to either side.
                line(c, m, end, end.subtract(dir.scale(.9 * scale)).add(side.scale(.22 * scale)), width, primary, camera);
                line(c, m, end, end.subtract(dir.scale(.9 * scale)).subtract(side.scale(.22 * scale)), width, primary, camera);
            }
            case TETHER -> {
                Vec3 a = VirtueVisualClient.position(p, true, partial), b = VirtueVisualClient.position(p, false, partial);
                if (a == null || b == null) return;
                Vec3 previous = a;
                // Twelve segments sag upward into an arc, 0.5 blocks at the middle, plus a small
                // phase-driven wobble; colors alternate along it.
                for (int i = 1; i <= 12; i++) {
                    double t = i / 12.0;
                    Vec3 next = a.lerp(b, t).add(0, Math.sin(t * Math.PI) * .5 + Math.sin(t * 8 + phase) * .06, 0);
                    line(c, m, previous, next, width, i % 2 == 0 ? primary : accent, camera);
                    previous = next;
                }
                ring(c, m, a, .35, 0, width, accent, 24, phase, camera);
                ring(c, m, b, .35, 0, width, primary, 24, -phase, camera);
            }
            case VEIL -> {
                ring(c, m, center, .75 * scale, 1, width * .65, color(CosmeticConfig.color(p.feature(), false), alpha * .35), steps, phase, camera);
                ring(c, m, center, .6 * scale, 0, width * .6, accent, steps, -phase, camera);
            }
            case TRAIL -> {
                Vec3 previous = null;
                for (Vec3 point : VirtueVisualClient.trail(p.id())) {
                    // Joins consecutive trail points but skips any gap of 6 blocks or more
                    // (squared 36), so a jump in the trail leaves a break, not a long streak.
                    if (previous != null && previous.distanceToSqr(point) < 36) line(c, m, previous, point, width * 2, accent, camera);
                    previous = point;
                }
                ring(c, m, center, .6, 0, width, primary, 24, phase, camera);
            }
            case SLASH -> {
                // The slash direction is one of six 60° steps picked by the id, so a given effect
                // keeps the same angle.
                double a = p.id() % 6 * Math.PI / 3;
                Vec3 d = new Vec3(Math.cos(a), Math.sin(a), 0).scale(1.1 * scale);
                line(c, m, center.subtract(d), center.add(d), width * 2, primary, camera);
                // A wider, fainter copy pushed 0.08 along z gives the slash a glow.
                line(c, m, center.subtract(d).add(0, 0, .08), center.add(d).add(0, 0, .08), width * 4, color(CosmeticConfig.color(p.feature(), true), alpha * .25), camera);
            }
            case PILLAR -> {
                line(c, m, center.add(0, 4 * scale, 0), center.add(0, -.6, 0), width * 3, primary, camera);
                ring(c, m, center.add(0, -.3, 0), .9 * scale, 0, width, accent, steps, phase, camera);
                glyph(c, m, center, 1.4 * scale, 4, primary, accent, camera);
            }
            case SIGIL -> glyph(c, m, center.add(0, .1, 0), .4 * scale, 3 + p.feature().virtue().ordinal(), primary, accent, camera);
            case STACKS -> {
                // The drawn count is the rounded scalar clamped to 0..128, while spacing uses the
                // configured maximum, so 3 of 6 stacks fill half the circle; the max(1, ...) guard
                // avoids dividing by zero.
                int stacks = Math.clamp((int) Math.round(p.scalar()), 0, 128);
                int maximum = (int) Config.value(p.feature(), "maximumStacks", p.mastered());
                for (int i = 0; i < stacks; i++) {
                    double a = Math.PI * 2 * i / Math.max(1, maximum) + phase * .25;
                    Vec3 pos = center.add(Math.cos(a) * .9, .35 + Math.sin(a * 2) * .12, Math.sin(a) * .9);
                    diamond(c, m, pos, .10 * scale, i % 2 == 0 ? primary : accent, primary, camera);
                }
            }
        }
        // Motif parts finish spreading out after 12 ticks.
        motif(c, m, p, center, scale, Math.min(1, age / 12), primary, accent, camera);
    }

    /**
     * Adds extra shapes for some features in the vertical XY plane around the center, with
     * progress (0..1) pushing their parts apart; other features get nothing.
     */
    private static void motif(VertexConsumer c, Matrix4f m, VisualPayload p, Vec3 center, double scale, double progress, int primary, int accent, Vec3 camera) {
        switch (p.feature()) {
            case EGO_SUPPRESSION -> {
                for (int side : new int[]{-1, 1}) {
                    // Each side mirrors the other through the sign, and the bases slide out from
                    // 0.18 to 0.34 × scale as progress grows.
                    Vec3 base = center.add(side * (.18 + progress * .16) * scale, .5 * scale, 0);
                    Vec3 tip = base.add(side * .34 * scale, .32 * scale, 0);
                    line(c, m, base, tip, .045 * scale, primary, camera);
                    line(c, m, tip, tip.add(-side * .10 * scale, -.45 * scale, 0), .04 * scale, accent, camera);
                    line(c, m, base, base.add(side * .30 * scale, -.15 * scale, 0), .04 * scale, primary, camera);
                }
            }
            case MERCY -> {
                line(c, m, center.add(0, -.35 * scale, 0), center.add(0, .5 * scale, 0), .04 * scale, primary, camera);
                line(c, m, center.add(-.5 * scale, .3 * scale, 0), center.add(.5 * scale, .3 * scale, 0), .04 * scale, accent, camera);
                for (int side : new int[]{-1, 1}) {
                    Vec3 hook = center.add(side * .45 * scale, .3 * scale, 0);
                    Vec3 pan = hook.add(0, -.35 * scale, 0);
                    line(c, m, hook, pan, .03 * scale, accent, camera);
                    line(c, m, pan.add(-.15 * scale, 0, 0), pan.add(.15 * scale, 0, 0), .05 * scale, primary, camera);
                }
            }
            case SHATTERED_MASK -> {
                for (int side : new int[]{-1, 1}) {
                    // The two mask halves separate by up to 0.3 × scale each as progress reaches
                    // 1.
                    Vec3 half = center.add(side * progress * .3 * scale, 0, 0);
                    line(c, m, half.add(0, .55 * scale, 0), half.add(side * .4 * scale, .3 * scale, 0), .045 * scale, primary, camera);
                    line(c, m, half.add(side * .4 * scale, .3 * scale, 0), half.add(side * .25 * scale, -.4 * scale, 0), .045 * scale, accent, camera);
                    line(c, m, half.add(side * .25 * scale, -.4 * scale, 0), half.add(0, -.55 * scale, 0), .045 * scale, primary, camera);
                    line(c, m, half.add(side * .1 * scale, .1 * scale, 0), half.add(side * .25 * scale, .1 * scale, 0), .06 * scale, accent, camera);
                }
            }
            case LIGHT_OF_CELEBRATION, MIRACLE_OF_EXISTENCE -> {
                int petals = p.feature() == Feature.MIRACLE_OF_EXISTENCE ? 8 : 5;
                for (int i = 0; i < petals; i++) {
                    double angle = i * Math.PI * 2 / petals;
                    // Petal tips stretch from 0.5 to 1.5 × scale out from the center as progress
                    // grows, raised 0.3 × scale.
                    Vec3 tip = center.add(Math.cos(angle) * scale * (.5 + progress), .3 * scale, Math.sin(angle) * scale * (.5 + progress));
                    diamond(c, m, tip, .12 * scale, primary, accent, camera);
                    line(c, m, center, tip, .025 * scale, accent, camera);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Puts alpha in the top byte of an RGB color, e.g. alpha 0.5 gives 127, i.e. 0x7F000000 ORed
     * with rgb; values outside 0..1 are clamped.
     */
    private static int color(int rgb, double alpha) {
        return (Math.clamp((int) (alpha * 255), 0, 255) << 24) | rgb;
    }

    /**
     * Traces a circle by joining table points: axis 0 lies flat, 1 is in the XY plane, 2 in the YZ
     * plane, and 3 leans 45° between X and Z. Phase turns the points around the ring. The 24, 48
     * and 96 step counts used here divide 96, so index i × 96 / steps lands exactly on table
     * entries, and i = steps always reaches the closing point; steps must be positive.
     */
    private static void ring(VertexConsumer c, Matrix4f m, Vec3 center, double radius, int axis, double width, int color, int steps, double phase, Vec3 camera) {
        Vec3 last = null;
        for (int i = 0; i <= steps; i++) {
            int index = i * 96 / steps;
            double x = CIRCLE[index][0], y = CIRCLE[index][1];
            double u = x * Math.cos(phase) - y * Math.sin(phase), w = x * Math.sin(phase) + y * Math.cos(phase);
            Vec3 p = switch (axis) {
                case 1 -> center.add(u * radius, w * radius, 0);
                case 2 -> center.add(0, u * radius, w * radius);
                case 3 -> center.add(u * radius * .70710678, w * radius, u * radius * .70710678);
                default -> center.add(u * radius, 0, w * radius);
            };
            if (last != null) line(c, m, last, p, width, color, camera);
            last = p;
        }
    }

    /**
     * A flat polygon of 3 to 12 sides with spokes from the center to every even vertex; its line
     * widths are fixed and do not follow the cosmetic scale.
     */
    private static void glyph(VertexConsumer c, Matrix4f m, Vec3 center, double radius, int sides, int primary, int accent, Vec3 camera) {
        int n = Math.clamp(sides, 3, 12);
        Vec3 last = null;
        for (int i = 0; i <= n; i++) {
            double a = Math.PI * 2 * i / n;
            Vec3 p = center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            if (last != null) line(c, m, last, p, .035, primary, camera);
            if (i % 2 == 0) line(c, m, center, p, .02, accent, camera);
            last = p;
        }
    }

    /**
     * An upright rhombus in the XY plane whose edges alternate between the two colors.
     */
    private static void diamond(VertexConsumer c, Matrix4f m, Vec3 center, double radius, int primary, int accent, Vec3 camera) {
        Vec3 up = center.add(0, radius, 0), right = center.add(radius, 0, 0), down = center.add(0, -radius, 0), left = center.add(-radius, 0, 0);
        line(c, m, up, right, .04, primary, camera);
        line(c, m, right, down, .04, accent, camera);
        line(c, m, down, left, .04, primary, camera);
        line(c, m, left, up, .04, accent, camera);
    }

    /**
     * Turns a segment into a quad whose side vector is normal to both the segment and the line to
     * the camera, so it faces the viewer. Segments of near-zero length are dropped. When the
     * segment points at the camera it falls back to a cross product with up, and then to the X
     * axis. Vertices are made camera-relative, with UVs spanning the full texture.
     */
    private static void line(VertexConsumer c, Matrix4f m, Vec3 a, Vec3 b, double width, int color, Vec3 camera) {
        Vec3 d = b.subtract(a);
        if (d.lengthSqr() < 1.0e-9) return;
        Vec3 side = d.cross(camera.subtract(a));
        if (side.lengthSqr() < 1.0e-9) side = d.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0e-9) side = new Vec3(1, 0, 0);
        side = side.normalize().scale(width / 2);
        vertex(c, m, a.subtract(side).subtract(camera), 0, 0, color);
        vertex(c, m, b.subtract(side).subtract(camera), 1, 0, color);
        vertex(c, m, b.add(side).subtract(camera), 1, 1, color);
        vertex(c, m, a.add(side).subtract(camera), 0, 1, color);
    }

    /**
     * Every vertex gets full-bright light (0xF000F0), no overlay and a fixed upward normal, so
     * these effects look the same in any lighting.
     */
    private static void vertex(VertexConsumer c, Matrix4f m, Vec3 p, float u, float v, int color) {
        c.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0, 1, 0);
    }

}
