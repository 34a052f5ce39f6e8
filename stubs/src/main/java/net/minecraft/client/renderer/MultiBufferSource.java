// Stand-in for Minecraft 1.20.1: MultiBufferSource, written from the mod's calls.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.CountingVertexConsumer;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** Hands out one counting buffer per render type; ending a batch adds its vertices to the drawn tally. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, CountingVertexConsumer> open = new LinkedHashMap<>();
        private final Map<String, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return open.computeIfAbsent(type, t -> new CountingVertexConsumer());
        }

        /** endBatch for one type */
        public void m_109912_(RenderType type) {
            CountingVertexConsumer buffer = open.remove(type);
            if (buffer != null && buffer.vertexCount() > 0) {
                drawn.merge(type.toString(), buffer.vertexCount(), Integer::sum);
            }
        }

        /** Ends the batch of every open type. */
        public void endAllBatches() {
            for (RenderType type : open.keySet().toArray(new RenderType[0])) m_109912_(type);
        }

        /** Vertices drawn per render type since the last clear. */
        public Map<String, Integer> drawnVertices() {
            return drawn;
        }

        public void clearDrawn() {
            drawn.clear();
        }
    }
}
