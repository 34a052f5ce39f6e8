/*
 * Lets the player drag each HUD element in HudLayoutConfig.Element to a new position. Each
 * element's box comes from ClientMagicUI.getHudRect, so the drawn outlines and the hit tests use
 * the same rectangles. A left-button press picks the topmost element under the cursor and records
 * dragged and the grab offset. Each drag then passes a new corner to HudLayoutConfig.setPixels,
 * and release clears dragged and saves. Closing also saves.
 */
package com.garvelin.mahouisekai.client.screen;

import com.garvelin.mahouisekai.client.ClientMagicUI;
import com.garvelin.mahouisekai.client.config.HudLayoutConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class HudEditorScreen extends Screen {

    private final Screen parent;
    /**
     * The element being dragged, or null when none; it is set on a left press inside an element
     * and cleared on release.
     */
    private HudLayoutConfig.Element dragged;
    /**
     * Cursor position relative to the element's corner at press time, so the element does not jump
     * to put its corner under the cursor.
     */
    private int dragOffsetX;
    private int dragOffsetY;

    public HudEditorScreen(final Screen parent) {
        super(Component.m_237115_("screen.mahouisekai.hud_editor.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        final int buttonWidth = Math.min(110, (this.f_96543_ - 30) / 2);
        // Reset only calls HudLayoutConfig.reset; the layout is written by the saves in m_7379_
        // and m_7861_.
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.mahouisekai.hud_editor.reset"),
                        button -> HudLayoutConfig.reset())
                .m_252987_(this.f_96543_ / 2 - buttonWidth - 3, 6, buttonWidth, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 + 3, 6, buttonWidth, 20).m_253136_());
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // A dark band sits behind the two top buttons, which are at y 6 and 20 high.
        graphics.m_280509_(0, 0, this.f_96543_, 31, 0xB0000000);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mahouisekai.hud_editor.help"),
                6, 34, 0xFFFFFF, true);

        for (final HudLayoutConfig.Element element : HudLayoutConfig.Element.values()) {
            final ClientMagicUI.HudRect rect = ClientMagicUI.getHudRect(element, this.f_96543_, this.f_96544_);
            // The dragged element is drawn in a second colour, so it stands out from the rest.
            final int color = element == this.dragged ? 0xFF55FFFF : 0xFFD53CFF;
            this.drawOutline(graphics, rect, color);
            final Component label = this.labelFor(element);
            // The label box is the text width plus 6, which leaves 3 on each side of text drawn at
            // x + 3.
            final int labelWidth = this.f_96547_.m_92852_(label) + 6;
            graphics.m_280509_(rect.x(), rect.y(), rect.x() + labelWidth, rect.y() + 11, 0xC0000000);
            graphics.m_280614_(this.f_96547_, label, rect.x() + 3, rect.y() + 2, color, false);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawOutline(final GuiGraphics graphics, final ClientMagicUI.HudRect rect, final int color) {
        // Draws the top, bottom, left and right edges, each one thick and inside the rect bounds.
        graphics.m_280509_(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + 1, color);
        graphics.m_280509_(rect.x(), rect.y() + rect.height() - 1,
                rect.x() + rect.width(), rect.y() + rect.height(), color);
        graphics.m_280509_(rect.x(), rect.y(), rect.x() + 1, rect.y() + rect.height(), color);
        graphics.m_280509_(rect.x() + rect.width() - 1, rect.y(),
                rect.x() + rect.width(), rect.y() + rect.height(), color);
    }

    private Component labelFor(final HudLayoutConfig.Element element) {
        // Locale.ROOT keeps the lower-casing of the enum name independent of the player's locale.
        return Component.m_237115_("screen.mahouisekai.hud_editor.element." + element.name().toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        // Widgets get the click first, so pressing a button does not start a drag.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }

        // Topmost element wins, so search from the end
        final HudLayoutConfig.Element[] elements = HudLayoutConfig.Element.values();
        for (int index = elements.length - 1; index >= 0; index--) {
            final ClientMagicUI.HudRect rect = ClientMagicUI.getHudRect(elements[index], this.f_96543_, this.f_96544_);
            if (rect.contains(mouseX, mouseY)) {
                this.dragged = elements[index];
                // For a rect at x 100 clicked at 112, the offset is 12; moving the cursor to 200
                // then places the element at 188.
                this.dragOffsetX = (int) mouseX - rect.x();
                this.dragOffsetY = (int) mouseY - rect.y();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean m_7979_(final double mouseX, final double mouseY, final int button,
                                final double dragX, final double dragY) {
        if (this.dragged != null && button == 0) {
            final ClientMagicUI.HudRect current = ClientMagicUI.getHudRect(this.dragged, this.f_96543_, this.f_96544_);
            // The current rect is fetched on each move to pass its width and height along with the
            // new corner.
            HudLayoutConfig.setPixels(this.dragged, (int) mouseX - this.dragOffsetX,
                    (int) mouseY - this.dragOffsetY, this.f_96543_, this.f_96544_,
                    current.width(), current.height());
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(final double mouseX, final double mouseY, final int button) {
        if (this.dragged != null && button == 0) {
            this.dragged = null;
            // Saving on release writes each finished drag to the config.
            HudLayoutConfig.save();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public void m_7379_() {
        HudLayoutConfig.save();
        this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public void m_7861_() {
        // Saves here as well as on release and in m_7379_.
        HudLayoutConfig.save();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
