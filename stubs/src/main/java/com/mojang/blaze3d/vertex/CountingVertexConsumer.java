// Stand-in for Minecraft 1.20.1: a vertex sink that draws nothing and counts finished vertices.
package com.mojang.blaze3d.vertex;

public class CountingVertexConsumer implements VertexConsumer {
    private int vertices;

    public int vertexCount() {
        return vertices;
    }

    public void reset() {
        vertices = 0;
    }

    /**
     * Each attribute call ignores its values and returns this; only m_5752_ changes the count.
     */
    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { vertices++; }
    @Override public void m_7404_(int red, int green, int blue, int alpha) { }
    @Override public void m_141991_() { }
}
