/*
 * Draws a preview of the grimoire interface from its own textures with dummy content, and the
 * preview grows or shrinks as a slider sets the grimoire scale percentage. The inner ScaleSlider
 * writes the snapped percent into workingPercent and ClientPreferenceConfig on every change. The
 * render pass reads workingPercent each frame, so the preview follows the slider at once.
 * renderDummyGrimoire sets one transform, so every draw helper works in 512 by 256 book
 * coordinates, with textures drawn at half scale. Closing stores workingPercent again and returns
 * to parent.
 */
package com.garvelin.mahouisekai.client.screen;

import com.garvelin.mahouisekai.client.config.ClientPreferenceConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class GrimoireScaleScreen extends Screen {

    private static final ResourceLocation BACKGROUND = texture("grimoire_background.png");
    private static final ResourceLocation PAPER = texture("paper_background.png");
    private static final ResourceLocation SPELL_SLOTS = texture("grimoire_spell_slot.png");
    private static final ResourceLocation SELECTION = texture("grimoire_selection.png");
    private static final ResourceLocation HOTBAR_SLOTS = texture("grimoire_hotbar_slot.png");
    private static final ResourceLocation NAVIGATION = texture("grimoire_navigation.png");

    /**
     * Size of the book in the coordinates the dummy draws use; the preview is fitted to the screen
     * from these.
     */
    private static final int BOOK_WIDTH = 512;
    private static final int BOOK_HEIGHT = 256;
    /**
     * Slider range in percent; sliderValue and ScaleSlider map it linearly onto the slider's 0 to
     * 1 value.
     */
    private static final int MIN_PERCENT = 50;
    private static final int MAX_PERCENT = 200;

    /**
     * Clamps first, so an out-of-range stored value sits at one end of the slider. For example,
     * 150 gives (150 - 50) / 150 ≈ 0.667, while 20 is clamped to 50 and gives 0.
     */
    private static double sliderValue(final int percent) {
        final int clamped = Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, percent));
        return (clamped - MIN_PERCENT) / (double) (MAX_PERCENT - MIN_PERCENT);
    }

    private final Screen parent;
    private int workingPercent;
    private ScaleSlider slider;

    public GrimoireScaleScreen(final Screen parent) {
        super(Component.m_237115_("screen.mahouisekai.grimoire_scale.title"));
        this.parent = parent;
        // Seeded from the stored preference, so the slider and the first preview frame both start
        // from it.
        this.workingPercent = ClientPreferenceConfig.grimoireScalePercent();
    }

    private static ResourceLocation texture(final String name) {
        return new ResourceLocation("mahouisekai", "textures/gui/grimoire/" + name);
    }

    @Override
    protected void m_7856_() {
        // The slider is at most 300 wide, keeps 16 free on each side when narrower, and is
        // centred.
        final int sliderWidth = Math.min(300, this.f_96543_ - 32);
        this.slider = this.m_142416_(new ScaleSlider(
                (this.f_96543_ - sliderWidth) / 2, 20, sliderWidth, 20, this.workingPercent));

        final int buttonWidth = Math.min(150, (this.f_96543_ - 26) / 2);
        // Reset goes through setPercent, so the slider position, workingPercent, the stored
        // preference and the label all change together.
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.mahouisekai.grimoire_scale.reset"),
                        button -> this.slider.setPercent(150))
                .m_252987_(this.f_96543_ / 2 - buttonWidth - 3, this.f_96544_ - 25, buttonWidth, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 + 3, this.f_96544_ - 25, buttonWidth, 20).m_253136_());
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 7, 0xFFFFFF);
        this.renderDummyGrimoire(graphics);
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("screen.mahouisekai.grimoire_scale.preview"),
                this.f_96543_ / 2, this.f_96544_ - 37, 0xA8B8D8);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderDummyGrimoire(final GuiGraphics graphics) {
        final int topY = 48;
        final int bottomY = this.f_96544_ - 43;
        // fitScale is the largest scale at which the book fits both the width minus 10 and the
        // band from topY to bottomY; the height term is kept at 0.1 or more. The percent then
        // scales that fit, with 200 filling it and 100 giving half, and the result stays at 0.18
        // or above. For f_96543_ 430, f_96544_ 300 and 150 percent: fitScale = min(420 / 512, 209
        // / 256) ≈ 0.816 and scale ≈ 0.612. The book is then about 313 by 157, and originX ≈ 58,
        // originY ≈ 74 centre it in the band.
        final float fitScale = Math.min((this.f_96543_ - 10.0F) / BOOK_WIDTH,
                Math.max(0.1F, (bottomY - topY) / (float) BOOK_HEIGHT));
        final float relativeScale = this.workingPercent / 200.0F;
        final float scale = Math.max(0.18F, fitScale * relativeScale);
        final float originX = (this.f_96543_ - BOOK_WIDTH * scale) * 0.5F;
        final float originY = topY + (bottomY - topY - BOOK_HEIGHT * scale) * 0.5F;

        final PoseStack pose = graphics.m_280168_();
        // The pose is moved to the book origin and scaled once here, and every helper below draws
        // in book coordinates between these paired calls.
        pose.m_85836_();
        pose.m_252880_(originX, originY, 0.0F);
        pose.m_85841_(scale, scale, 1.0F);

        // Draw order sets the layering. Tab backgrounds sit between the cover and the paper, and
        // the tab icons, slots, text and hotbar go on top of the paper.
        this.drawLargeTexture(graphics, BACKGROUND);
        this.renderDummyTabBackgrounds(graphics);
        this.drawLargeTexture(graphics, PAPER);
        this.renderDummyTabs(graphics);
        this.renderDummySpellSlots(graphics);
        this.renderDummyInformation(graphics);
        this.renderDummyHotbar(graphics);
        pose.m_85849_();
    }

    private void drawLargeTexture(final GuiGraphics graphics, final ResourceLocation texture) {
        final PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // The 1024 by 512 texture is drawn at half scale, so it covers exactly the 512 by 256 book
        // area.
        pose.m_85841_(0.5F, 0.5F, 1.0F);
        graphics.m_280163_(texture, 0, 0, 0.0F, 0.0F, 1024, 512, 1024, 512);
        pose.m_85849_();
    }

    private void drawFrame(final GuiGraphics graphics, final ResourceLocation texture,
                           final int x, final int y, final int u, final int v,
                           final int sourceWidth, final int sourceHeight) {
        final PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0.0F);
        pose.m_85841_(0.5F, 0.5F, 1.0F);
        // Takes the 32 by 32 cell at u, v from a sheet of sourceWidth by sourceHeight and, through
        // the half scale, draws it as a 16 by 16 frame at x, y.
        graphics.m_280163_(texture, 0, 0, u, v, 32, 32, sourceWidth, sourceHeight);
        pose.m_85849_();
    }

    private void drawScaledFrame(final GuiGraphics graphics, final ResourceLocation texture, final int x, final int y, final float backgroundScale,
                                 final int u, final int v, final int sourceWidth, final int sourceHeight) {
        final PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0.0F);
        // Works like drawFrame but with a scale chosen by the caller; 1.5 turns the 32 by 32 cell
        // into a 48 by 48 frame.
        pose.m_85841_(backgroundScale, backgroundScale, 1.0F);
        graphics.m_280163_(texture, 0, 0, u, v, 32, 32, sourceWidth, sourceHeight);
        pose.m_85849_();
    }

    private void renderDummyTabBackgrounds(final GuiGraphics graphics) {
        for (int slot = 0; slot < 8; slot++) {
            // Eight tabs are stacked 20 apart from y 31. The first sits at x 1 and uses the cell
            // at u 32; the rest sit at x 7 and use u 0.
            final int x = slot == 0 ? 1 : 7;
            final int y = 31 + slot * 20;
            this.drawFrame(graphics, NAVIGATION, x, y, slot == 0 ? 32 : 0, 0, 128, 128);
        }
    }

    private void renderDummyTabs(final GuiGraphics graphics) {
        for (int slot = 0; slot < 8; slot++) {
            final int x = slot == 0 ? 1 : 7;
            final int y = 31 + slot * 20;
            // Icon cells run four to a row from v 32, so slots 0 to 3 use v 32 and slots 4 to 7
            // use v 64; slot 5, for example, takes u 32, v 64.
            this.drawFrame(graphics, NAVIGATION, x, y, (slot % 4) * 32, 32 + (slot / 4) * 32, 128, 128);
        }
    }

    private void renderDummySpellSlots(final GuiGraphics graphics) {
        // Two overlapping fills, the second inset by one on every side, form the panel behind the
        // slot grid.
        graphics.m_280509_(35, 31, 230, 174, 0x28674D2C);
        graphics.m_280509_(36, 32, 229, 173, 0x18FFF4D6);

        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 7; column++) {
                // Five looks cycle across a 7 by 5 grid spaced 25 apart. For row 1, column 2 the
                // state is 9 % 5 = 4, which draws the slot cell at u 128. State 2 shows the
                // selection frame instead of a slot cell.
                final int state = (row * 7 + column) % 5;
                final int x = 44 + column * 25;
                final int y = 40 + row * 25;
                if (state == 2) {
                    this.drawFrame(graphics, SELECTION, x, y, 0, 0, 32, 32);
                } else {
                    this.drawFrame(graphics, SPELL_SLOTS, x, y, state * 32, 0, 160, 32);
                }
            }
        }

        // Four navigation frames from the v 96 row of the sheet are placed under the grid at y
        // 181.
        this.drawFrame(graphics, NAVIGATION, 170, 181, 0, 96, 128, 128);
        this.drawFrame(graphics, NAVIGATION, 188, 181, 32, 96, 128, 128);
        this.drawFrame(graphics, NAVIGATION, 210, 181, 64, 96, 128, 128);
        this.drawFrame(graphics, NAVIGATION, 228, 181, 96, 96, 128, 128);
    }

    private void renderDummyInformation(final GuiGraphics graphics) {
        // The right half holds an enlarged selection frame, a dummy spell name, and level, mana
        // and schools lines that show a dash as their value.
        this.drawScaledFrame(graphics, SELECTION, 284, 34, 1.5F, 0, 0, 32, 32);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mahouisekai.grimoire_scale.dummy_spell"),
                340, 38, 0x3D2B1F, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("ui.mahouisekai.grimoire.level", new Object[]{"\u2014"}),
                340, 61, 0x6D5235, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("ui.mahouisekai.grimoire.mana", new Object[]{"\u2014"}),
                340, 72, 0x315C86, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ui.mahouisekai.grimoire.cooldown.none"),
                340, 83, 0x6D5235, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("ui.mahouisekai.grimoire.schools", new Object[]{"\u2014"}),
                284, 99, 0x74502D, false);
        // A one-high fill forms a divider, and the 2-high fills below it, of varying length, mimic
        // lines of description text.
        graphics.m_280509_(284, 120, 478, 121, 0x55745A3A);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("screen.mahouisekai.grimoire_scale.dummy_description"),
                284, 132, 0x3D3025, false);
        graphics.m_280509_(284, 146, 458, 148, 0x33745A3A);
        graphics.m_280509_(284, 156, 441, 158, 0x28745A3A);
        graphics.m_280509_(284, 166, 466, 168, 0x20745A3A);
    }

    private void renderDummyHotbar(final GuiGraphics graphics) {
        // Ten hotbar frames are spaced 19 apart from x 158, and state slot % 4 picks each frame's
        // cell. Every frame whose state is not 0 also gets the slot cell at u 96 drawn over it, so
        // slots 0, 4 and 8 appear without it.
        for (int slot = 0; slot < 10; slot++) {
            final int x = 158 + slot * 19;
            final int state = slot % 4;
            this.drawFrame(graphics, HOTBAR_SLOTS, x, 214, state * 32, 0, 128, 32);
            if (state != 0) {
                this.drawFrame(graphics, SPELL_SLOTS, x, 214, 96, 0, 160, 32);
            }
        }
    }

    @Override
    public void m_7379_() {
        // The slider has already stored each change, so this write repeats the latest value before
        // returning to parent.
        ClientPreferenceConfig.setGrimoireScalePercent(this.workingPercent);
        this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * An inner class, so it can read and write the enclosing workingPercent, which the preview
     * reads each frame.
     */
    private final class ScaleSlider extends AbstractSliderButton {

        ScaleSlider(final int x, final int y, final int width, final int height, final int percent) {
            super(x, y, width, height, Component.m_237119_(), sliderValue(percent));
            // Sets the label from workingPercent straight away. The value is not snapped here, so
            // a stored value off the 5 grid shows as it is until the slider moves.
            this.m_5695_();
        }

        /**
         * Order matters. The raw value is set first, then m_5697_ snaps it and updates
         * workingPercent and the config, and only then is the label rebuilt from the new
         * workingPercent.
         */
        void setPercent(final int percent) {
            this.f_93577_ = sliderValue(percent);
            this.m_5697_();
            this.m_5695_();
        }

        @Override
        protected void m_5695_() {
            this.m_93666_(Component.m_237110_(
                    "screen.mahouisekai.grimoire_scale.slider", new Object[]{workingPercent}));
        }

        @Override
        protected void m_5697_() {
            // Maps the 0 to 1 value back to percent; 0.52 gives 128, which rounds to 26 steps of
            // 5, that is 130.
            final float raw = (float) (MIN_PERCENT + this.f_93577_ * (MAX_PERCENT - MIN_PERCENT));
            // Snap to steps of 5 percent, then move the slider onto the snapped value
            workingPercent = Math.max(MIN_PERCENT, Math.min(MAX_PERCENT,
                    Math.round(raw / 5.0F) * 5));
            // Writing the snapped value back, about 0.533 for 130, puts the slider handle on the
            // stored step instead of where it was dropped.
            this.f_93577_ = sliderValue(workingPercent);
            // The preference is written on every change, not only when the screen closes.
            ClientPreferenceConfig.setGrimoireScalePercent(workingPercent);
        }
    }
}
