/*
 * Builds a two-column settings menu whose buttons each flip or step one value in
 * ClientPreferenceConfig and relabel themselves at once. On/off settings go through addToggle,
 * which keeps its own copy of the value for the label. The hint duration and effect density
 * buttons instead step through fixed lists with nextValue and reread the config for their labels.
 * The system messages toggle and the reset button also send a SetMessagePreferencePacket to the
 * server. Closing returns to the screen passed in as parent.
 */
package com.garvelin.mahouisekai.client.screen;

import com.garvelin.mahouisekai.client.config.ClientPreferenceConfig;
import com.garvelin.mahouisekai.network.PacketHandler;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ClientSettingsScreen extends Screen {

    /**
     * Steps the hint duration button moves through, wrapping from 30 back to 3.
     */
    private static final int[] HINT_SECONDS = {3, 5, 8, 12, 20, 30};
    /**
     * Effect density steps; nextValue wraps from 200 back to 0.
     */
    private static final int[] DENSITIES = {0, 25, 50, 75, 100, 150, 200};

    private final Screen parent;

    public ClientSettingsScreen(final Screen parent) {
        super(Component.m_237115_("screen.mahouisekai.client.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Both columns are columnWidth wide, capped at 190, with a gap of 6 centred on f_96543_ /
        // 2. For f_96543_ = 300 the width is (300 - 42) / 2 = 129, so leftX = 150 - 132 = 18 and
        // rightX = 153.
        final int leftX = this.f_96543_ / 2 - (Math.min(190, (this.f_96543_ - 42) / 2) + 3);
        final int rightX = this.f_96543_ / 2 + 3;
        final int columnWidth = Math.min(190, (this.f_96543_ - 42) / 2);
        int y = this.f_96544_ / 2 - 66;

        this.addToggle(leftX, y, columnWidth, "show_title",
                ClientPreferenceConfig.showTitle(), ClientPreferenceConfig::setShowTitle);
        this.addToggle(rightX, y, columnWidth, "show_spell",
                ClientPreferenceConfig.showSpellHud(), ClientPreferenceConfig::setShowSpellHud);
        y += 26;
        this.addToggle(leftX, y, columnWidth, "show_timers",
                ClientPreferenceConfig.showTimers(), ClientPreferenceConfig::setShowTimers);
        this.addToggle(rightX, y, columnWidth, "show_hints",
                ClientPreferenceConfig.showControlHints(), ClientPreferenceConfig::setShowControlHints);
        y += 26;

        this.m_142416_(Button.m_253074_(this.hintDurationLabel(), button -> {
            // The next step is found from the value the config holds now, so a stored value that
            // is not in the list moves to the next higher listed step, or to the first.
            ClientPreferenceConfig.setControlHintSeconds(nextValue(HINT_SECONDS,
                    ClientPreferenceConfig.controlHintSeconds()));
            button.m_93666_(this.hintDurationLabel());
        }).m_252987_(leftX, y, columnWidth, 20).m_253136_());
        this.m_142416_(Button.m_253074_(this.densityLabel(), button -> {
            ClientPreferenceConfig.setEffectDensityPercent(nextValue(DENSITIES,
                    ClientPreferenceConfig.effectDensityPercent()));
            button.m_93666_(this.densityLabel());
        }).m_252987_(rightX, y, columnWidth, 20).m_253136_());
        y += 26;

        this.addToggle(leftX, y, columnWidth, "domain_stars",
                ClientPreferenceConfig.showDomainStars(), ClientPreferenceConfig::setShowDomainStars);
        this.addToggle(rightX, y, columnWidth, "target_previews",
                ClientPreferenceConfig.showTargetPreviews(), ClientPreferenceConfig::setShowTargetPreviews);
        y += 26;

        // Unlike the other toggles, this one also sends the new value to the server each time it
        // is flipped.
        this.addToggle(leftX, y, columnWidth, "system_messages",
                ClientPreferenceConfig.showSystemMessages(), value -> {
                    ClientPreferenceConfig.setShowSystemMessages(value);
                    PacketHandler.INSTANCE.sendToServer(
                            new PacketHandler.SetMessagePreferencePacket(value));
                });

        final int footerWidth = Math.min(190, (this.f_96543_ - 42) / 2);
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.mahouisekai.client.reset"), button -> {
                    ClientPreferenceConfig.reset();
                    // After a reset the server is sent true for system messages, whatever the
                    // setting was before.
                    PacketHandler.INSTANCE.sendToServer(
                            new PacketHandler.SetMessagePreferencePacket(true));
                    this.m_232761_();
                }).m_252987_(this.f_96543_ / 2 - footerWidth - 3, y + 38, footerWidth, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 + 3, y + 38, footerWidth, 20).m_253136_());
    }

    private void addToggle(final int x, final int y, final int width, final String setting,
                           final boolean initial, final Consumer<Boolean> setter) {
        // A one-element array holds the state because the click lambda cannot reassign a captured
        // local. Each toggle flips its own copy, seeded from initial, instead of rereading the
        // config.
        final boolean[] current = {initial};
        this.m_142416_(Button.m_253074_(toggleLabel(setting, current[0]), button -> {
            current[0] = !current[0];
            setter.accept(current[0]);
            button.m_93666_(toggleLabel(setting, current[0]));
        }).m_252987_(x, y, width, 20).m_253136_());
    }

    private Component toggleLabel(final String setting, final boolean enabled) {
        return Component.m_237110_("screen.mahouisekai.client." + setting,
                new Object[]{Component.m_237115_(enabled
                        ? "screen.mahouisekai.client.enabled"
                        : "screen.mahouisekai.client.disabled")});
    }

    private Component hintDurationLabel() {
        return Component.m_237110_("screen.mahouisekai.client.hint_duration",
                new Object[]{ClientPreferenceConfig.controlHintSeconds()});
    }

    private Component densityLabel() {
        return Component.m_237110_("screen.mahouisekai.client.effect_density",
                new Object[]{ClientPreferenceConfig.effectDensityPercent()});
    }

    /**
     * Returns the entry after current, wrapping after the last. If current is not listed, it
     * returns the first larger entry, or the first entry when none is larger. With HINT_SECONDS, 8
     * gives 12, 30 gives 3, 10 gives 12 and 40 gives 3.
     */
    private static int nextValue(final int[] values, final int current) {
        for (int index = 0; index < values.length; index++) {
            if (values[index] == current) {
                return values[(index + 1) % values.length];
            }
            if (values[index] > current) {
                return values[index];
            }
        }
        return values[0];
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.m_280273_(graphics);
        // The title and help line are drawn above the first row, then super draws the widgets over
        // them.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 94, 0xFFFFFF);
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("screen.mahouisekai.client.help"),
                this.f_96543_ / 2, this.f_96544_ / 2 - 82, 0xA8B8D8);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Nothing is saved here, because each button writes to ClientPreferenceConfig when it is
        // clicked.
        this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
