// Stand-in for Minecraft 1.20.1: Screen, written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * A full-window menu. Minecraft.m_91152_ calls init(minecraft, width, height), which clears the
 * widgets and runs m_7856_. Mouse presses go to the first widget under the mouse (which takes the
 * focus); drags and releases go to the focused widget while it is being dragged.
 */
public abstract class Screen {
    /** Held state of shift for m_96638_; the launcher may set it (the sneak key held counts too). */
    public static boolean shiftDown;

    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component title() {
        return f_96539_;
    }

    /** The widgets, in the order they were added. */
    public List<AbstractWidget> widgets() {
        return widgets;
    }

    /** The widget whose label is text (ignoring case), else the first whose label contains it; null if none. */
    public AbstractWidget findWidget(String text) {
        for (AbstractWidget widget : widgets) {
            if (widget.message().getString().equalsIgnoreCase(text)) return widget;
        }
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        for (AbstractWidget widget : widgets) {
            if (widget.message().getString().toLowerCase(java.util.Locale.ROOT).contains(lower)) return widget;
        }
        return null;
    }

    /** init: sets size, clears the widgets and builds them again with m_7856_. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        clearWidgets();
        m_7856_();
    }

    private void clearWidgets() {
        widgets.clear();
        focused = null;
        dragging = false;
    }

    /** init hook for subclasses */
    protected void m_7856_() {
    }

    /** rebuildWidgets */
    protected void m_232761_() {
        clearWidgets();
        m_7856_();
    }

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** render: draws the widgets */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) widget.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderBackground: a dark fill over the world */
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    /** tick */
    public void m_86600_() {
    }

    /** onClose: back to the game */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** removed: the screen was replaced or closed */
    public void m_7861_() {
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        if (shiftDown) return true;
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91066_.f_92090_.m_90857_();
    }

    /** mouseClicked */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : widgets) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                setFocused(widget);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    /** mouseDragged */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0
                && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseReleased */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) dragging = false;
        for (AbstractWidget widget : widgets) {
            if (widget.isMouseOver(mouseX, mouseY) && widget.m_6348_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    /** A key press: escape (256) closes the screen, anything else goes to the focused widget. */
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == 256) {
            m_7379_();
            return true;
        }
        return focused != null && focused.keyPressed(key, scanCode, modifiers);
    }

    /** A typed character, for the focused widget. */
    public boolean charTyped(char character, int modifiers) {
        return focused != null && focused.charTyped(character, modifiers);
    }

    public AbstractWidget focused() {
        return focused;
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null && focused != widget) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }
}
