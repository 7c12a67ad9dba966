// Stand-in for Minecraft's MultiBufferSource: vertex buffers per render type. Nothing reaches a screen; an ended
// batch counts its vertices as drawn, so a run can count quads.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, int[]> pending = new HashMap<>();
        private final Map<RenderType, Integer> drawn = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            int[] vertices = pending.computeIfAbsent(type, key -> new int[1]);
            return new VertexConsumer() {
                @Override public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) { vertices[0]++; return this; }
                @Override public VertexConsumer setColor(int argb) { return this; }
                @Override public VertexConsumer setUv(float u, float v) { return this; }
                @Override public VertexConsumer setOverlay(int overlay) { return this; }
                @Override public VertexConsumer setLight(int light) { return this; }
                @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
            };
        }

        public void endBatch(RenderType type) {
            int[] vertices = pending.remove(type);
            if (vertices != null) drawn.merge(type, vertices[0], Integer::sum);
        }

        /** Quads drawn with this render type since the last reset (four vertices each). */
        public int drawnQuads(RenderType type) { return drawn.getOrDefault(type, 0) / 4; }

        public void reset() { drawn.clear(); }
    }
}
