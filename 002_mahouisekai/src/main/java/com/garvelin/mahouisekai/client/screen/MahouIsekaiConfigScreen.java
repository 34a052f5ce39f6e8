/*
 * Builds a menu of six stacked buttons: five open sub-screens and the last returns to the parent
 * screen given at construction. The title-chance and mana-progression buttons are enabled only
 * when hasConfigAccess() holds, and m_88315_ draws the cheats_required line whenever it does not.
 * hasLocalConfigAuthority() combines the constructor flag with the current Minecraft state. Its
 * result when a button is clicked decides whether those two sub-screens edit config directly or
 * through packets.
 */
package com.garvelin.mahouisekai.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MahouIsekaiConfigScreen extends Screen {
    private final Screen parent;
    /**
     * The requested in-place editing; it only takes effect when hasLocalConfigAuthority() also
     * finds f_91073_ null or m_91092_ non-null.
     */
    private final boolean localConfigAccess;

    public MahouIsekaiConfigScreen(Screen parent) {
        this(parent, false);
    }

    public MahouIsekaiConfigScreen(Screen parent, boolean localConfigAccess) {
        super(Component.m_237115_("screen.mahouisekai.config.title"));
        this.parent = parent;
        this.localConfigAccess = localConfigAccess;
    }

    @Override
    protected void m_7856_() {
        // Width is f_96543_ minus a 30 margin, capped at 240, and x centres it: f_96543_ = 200
        // gives width 170 at x = 15, and 400 gives 240 at x = 80.
        int buttonWidth = Math.min(240, this.f_96543_ - 30);
        int x = (this.f_96543_ - buttonWidth) / 2;
        // Rows step 26 from startY, but Done sits at startY + 142 instead of + 130. That leaves
        // room for the cheats_required line at f_96544_ / 2 + 47, just below the last config
        // button's bottom edge at f_96544_ / 2 + 42.
        int startY = this.f_96544_ / 2 - 82;

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mahouisekai.config.edit_hud"),
                b -> this.f_96541_.m_91152_(new HudEditorScreen(this))
        ).m_252987_(x, startY, buttonWidth, 20).m_253136_());

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mahouisekai.config.client_settings"),
                b -> this.f_96541_.m_91152_(new ClientSettingsScreen(this))
        ).m_252987_(x, startY + 26, buttonWidth, 20).m_253136_());

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mahouisekai.config.grimoire_scale"),
                b -> this.f_96541_.m_91152_(new GrimoireScaleScreen(this))
        ).m_252987_(x, startY + 52, buttonWidth, 20).m_253136_());

        Button titleChances = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mahouisekai.config.title_chances"),
                b -> this.f_96541_.m_91152_(new TitleChanceConfigScreen(this, hasLocalConfigAuthority()))
        ).m_252987_(x, startY + 78, buttonWidth, 20).m_253136_());
        // Set only when m_7856_ runs, whereas the warning in m_88315_ is rechecked on every draw.
        titleChances.f_93623_ = hasConfigAccess();

        Button manaProgression = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mahouisekai.config.mana_progression"),
                b -> this.f_96541_.m_91152_(new ManaProgressionConfigScreen(this, hasLocalConfigAuthority()))
        ).m_252987_(x, startY + 104, buttonWidth, 20).m_253136_());
        manaProgression.f_93623_ = hasConfigAccess();

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("gui.done"),
                b -> this.m_7379_()
        ).m_252987_(x, startY + 142, buttonWidth, 20).m_253136_());
    }

    /**
     * Local authority is enough; otherwise f_91074_ must exist and pass m_20310_(2), the same
     * check both config screens repeat before a server save.
     */
    private boolean hasConfigAccess() {
        if (hasLocalConfigAuthority()) {
            return true;
        }

        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91074_.m_20310_(2);
    }

    /**
     * Always false with the flag off; with it on, true when f_91073_ is null or m_91092_ returns a
     * server.
     */
    private boolean hasLocalConfigAuthority() {
        if (!localConfigAccess) {
            return false;
        }

        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null || mc.m_91092_() != null;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 114, 0xFFFFFF);

        if (!hasConfigAccess()) {
            graphics.m_280653_(this.f_96547_,
                    Component.m_237115_("screen.mahouisekai.config.cheats_required"),
                    this.f_96543_ / 2,
                    this.f_96544_ / 2 + 47,
                    0xFF7777);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
