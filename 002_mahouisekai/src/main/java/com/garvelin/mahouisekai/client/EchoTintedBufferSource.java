/*
 * Wraps another buffer source so that everything drawn through it is recolored. The override at 17
 * hands back a consumer that forwards each call to the delegate's consumer. On the way through it
 * scales the red, green and alpha arguments and leaves blue as given, which shifts the output
 * toward blue and makes it more transparent. Apart from the delegate nothing is stored, so each
 * request builds a new wrapper.
 */
package com.garvelin.mahouisekai.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

public final class EchoTintedBufferSource implements MultiBufferSource {
    private final MultiBufferSource delegate;

    public EchoTintedBufferSource(MultiBufferSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public VertexConsumer m_6299_(RenderType ignoredOriginalType) {
        // The requested render type is ignored; every draw goes to one fixed sheet layer and gets tinted.
        return new EchoTintedVertexConsumer(delegate.m_6299_(Sheets.m_110791_()));
    }

    /**
     * Each override returns this rather than the delegate's return value, so calls chained onto it
     * stay on the wrapper and later color calls in the chain are still scaled.
     */
    private static final class EchoTintedVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;

        private EchoTintedVertexConsumer(VertexConsumer delegate) {
            this.delegate = delegate;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // Example: 255, 255, 255, 255 becomes 148, 199, 255, 133. All factors are below 1, so
            // inputs in 0..255 stay in range.
            delegate.m_6122_(
                    Math.round(red * 0.58F),
                    Math.round(green * 0.78F),
                    blue,
                    Math.round(alpha * 0.52F)
            );
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        /**
         * Ends the vertex on the delegate and returns nothing, so there is no chain to keep on the
         * wrapper here.
         */
        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            // This second four-int color call gets the same factors, so both color paths are
            // tinted alike.
            delegate.m_7404_(
                    Math.round(red * 0.58F),
                    Math.round(green * 0.78F),
                    blue,
                    Math.round(alpha * 0.52F)
            );
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }
}
