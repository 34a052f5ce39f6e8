// Stand-in for Minecraft 1.20.1: GuiGraphics, written from the mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Vector4f;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Draws no pixels. Every string, component, tooltip line and item it is asked to draw is kept in
 * drawn(), with its screen position (the pose applied); fills, gradients and blits are counted.
 */
public class GuiGraphics {
    /** One drawn thing: kind is "text", "tooltip" or "item"; for items text is the item id. */
    public record Drawn(String kind, String text, int x, int y, int color) {
        @Override
        public String toString() {
            return kind + " @" + x + "," + y + ": " + text;
        }
    }

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();
    private int fills;
    private int blits;

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    /** Only the drawn texts (not items), in drawing order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Drawn d : drawn) if (!d.kind().equals("item")) out.add(d.text());
        return out;
    }

    public int fillCount() {
        return fills;
    }

    public int blitCount() {
        return blits;
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    private void record(String kind, String text, int x, int y, int color) {
        Vector4f at = pose.m_85850_().m_252922_().transform(new Vector4f(x, y, 0.0F, 1.0F));
        drawn.add(new Drawn(kind, text, Math.round(at.x()), Math.round(at.y()), color));
    }

    /** drawString */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        record("text", text, x, y, color);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawString for a component */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawString for a laid-out line */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.text(), x, y, color, shadow);
    }

    /** drawCenteredString: centred on x, with shadow */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        m_280056_(font, s, x - font.m_92895_(s) / 2, y, color, true);
    }

    /** fill */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
        fills++;
    }

    /** fillGradient */
    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
        fills++;
    }

    /** blit of a region of a texture sheet */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
        blits++;
    }

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack == null || stack.m_41619_()) return;
        record("item", String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())), x, y, 0xFFFFFF);
    }

    /** renderTooltip with one line */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        record("tooltip", text.getString(), mouseX + 12, mouseY - 12, 0xFFFFFF);
    }

    /** renderTooltip with several lines */
    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (Component line : lines) {
            record("tooltip", line.getString(), mouseX + 12, y, 0xFFFFFF);
            y += 10;
        }
    }
}
