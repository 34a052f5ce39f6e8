/*
 * Edits one whole-number mana value per ManaProgressionConfig bracket. In local mode it writes
 * straight into ManaProgressionConfig; otherwise it requests the server's values and sends edits
 * back as packets. A local save also updates ClientConfigState and queues
 * MagicUtil.applyManaProgressionChange on the integrated server with the old and new rates. In
 * server mode m_86600_ polls the mana revision in ClientConfigState and refills the fields when it
 * changes and the array length matches, which delivers both the requested values and save
 * confirmations. The updating flag lets populate() fill fields without marking the form dirty.
 */
package com.garvelin.mahouisekai.client.screen;

import com.garvelin.mahouisekai.client.config.ClientConfigState;
import com.garvelin.mahouisekai.config.ManaProgressionConfig;
import com.garvelin.mahouisekai.network.PacketHandler;
import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public final class ManaProgressionConfigScreen extends Screen {
    private final Screen parent;
    private final boolean localConfigAccess;
    /**
     * One EditBox per bracket, in BRACKETS order; readValues() and populate() index arrays by
     * these positions, so any array given to populate() must be at least this long.
     */
    private final List<EditBox> fields = new ArrayList<>();

    /**
     * Last mana revision seen; a different value in m_86600_ means new server data has arrived.
     */
    private int observedRevision;
    /**
     * True only while populate() writes text, so the field responders do not count those writes as
     * user edits.
     */
    private boolean updating;
    private boolean dirty;
    /**
     * Set once a save packet is sent, so the next revision change reports saved rather than
     * synced.
     */
    private boolean awaitingSave;
    private Component status = Component.m_237115_("screen.mahouisekai.mana.loading");

    public ManaProgressionConfigScreen(Screen parent, boolean localConfigAccess) {
        super(Component.m_237115_("screen.mahouisekai.mana.title"));
        this.parent = parent;
        this.localConfigAccess = localConfigAccess;
    }

    @Override
    protected void m_7856_() {
        // Cleared first so running m_7856_ again does not keep EditBoxes from an earlier layout.
        fields.clear();

        int panelWidth = Math.min(410, this.f_96543_ - 20);
        int panelX = (this.f_96543_ - panelWidth) / 2;

        for (int i = 0; i < ManaProgressionConfig.BRACKETS.size(); i++) {
            // Fields step 27 from y = 54, and m_88315_ draws each label at 59 + i * 27 to line up
            // with its box: bracket 2 has its box at 108 and its label at 113.
            int y = 54 + i * 27;

            EditBox field = new EditBox(
                    this.f_96547_,
                    panelX + panelWidth - 92,
                    y,
                    86,
                    19,
                    Component.m_237115_(ManaProgressionConfig.BRACKETS.get(i).translationKey())
            );
            // Seven digits allow up to 9,999,999, though readValues() rejects anything above
            // 1,000,000.
            field.m_94199_(7);
            // Only digits can be typed, so signs and decimals are impossible; empty is accepted so
            // a field can be cleared.
            field.m_94153_(value -> value.isEmpty() || value.matches("[0-9]+"));
            field.m_94151_(value -> {
                if (!updating) {
                    dirty = true;
                }
            });

            fields.add(this.m_142416_(field));
        }

        int buttonWidth = Math.min(120, (this.f_96543_ - 24) / 3);
        int buttonsY = this.f_96544_ - 27;

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mahouisekai.mana.defaults"),
                b -> loadDefaultsForEditing()
        ).m_252987_(this.f_96543_ / 2 - buttonWidth - 3, buttonsY, buttonWidth, 20).m_253136_());

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mahouisekai.mana.save"),
                b -> saveValues()
        ).m_252987_(this.f_96543_ / 2 + 3, buttonsY, buttonWidth, 20).m_253136_());

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("gui.back"),
                b -> m_7379_()
        ).m_252987_(6, buttonsY, Math.min(90, this.f_96543_ / 4), 20).m_253136_());

        if (localConfigAccess) {
            populate(ManaProgressionConfig.getManaPerLevel());
            status = Component.m_237115_("screen.mahouisekai.mana.local_mode");
        } else {
            int[] cached = ClientConfigState.getManaPerLevel();
            // Cached values are used only with exactly one entry per field; otherwise defaults
            // show until the server answers the request below.
            populate(cached.length == fields.size() ? cached : ManaProgressionConfig.defaults());
            status = Component.m_237115_("screen.mahouisekai.mana.loading");
            PacketHandler.INSTANCE.sendToServer(new PacketHandler.RequestManaConfigPacket());
        }

        dirty = false;
        // Captured after the request goes out, so only a later revision change refills the fields.
        observedRevision = ClientConfigState.getManaRevision();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();

        if (localConfigAccess) {
            return;
        }

        int revision = ClientConfigState.getManaRevision();
        if (revision != observedRevision) {
            // Recorded even when the length check below fails, so a mismatched update is skipped
            // rather than retried on every later call.
            observedRevision = revision;

            int[] synced = ClientConfigState.getManaPerLevel();
            if (synced.length == fields.size()) {
                // Server data overwrites whatever is in the fields, unsaved edits included.
                populate(synced);
                dirty = false;

                status = Component.m_237115_(awaitingSave
                        ? "screen.mahouisekai.mana.saved"
                        : "screen.mahouisekai.mana.synced");

                awaitingSave = false;
            }
        }
    }

    private void saveValues() {
        if (!localConfigAccess) {
            if (this.f_96541_.f_91074_ == null || !this.f_96541_.f_91074_.m_20310_(2)) {
                status = Component.m_237115_("screen.mahouisekai.config.cheats_required");
                return;
            }
        }

        int[] values = readValues();
        if (values == null) {
            status = Component.m_237115_("screen.mahouisekai.mana.invalid");
            return;
        }

        // Writing parsed numbers back normalises the text, e.g. "0050" shows as "50".
        populate(values);
        dirty = false;

        if (localConfigAccess) {
            int[] oldRates = ManaProgressionConfig.getManaPerLevel();
            ManaProgressionConfig.setManaPerLevel(values);
            // Read back after the setter so ClientConfigState and the progression change get the
            // values as ManaProgressionConfig holds them.
            int[] newRates = ManaProgressionConfig.getManaPerLevel();

            ClientConfigState.acceptManaPerLevel(newRates);

            MinecraftServer server = this.f_96541_.m_91092_();
            if (server != null) {
                // Queued on the server through execute() with both the previous and new rates;
                // skipped when m_91092_ returns null.
                server.execute(() -> MagicUtil.applyManaProgressionChange(server, oldRates, newRates));
            }

            status = Component.m_237115_("screen.mahouisekai.mana.local_saved");
        } else {
            // The save is confirmed only when m_86600_ sees the next mana revision.
            awaitingSave = true;
            status = Component.m_237115_("screen.mahouisekai.mana.saving");
            PacketHandler.INSTANCE.sendToServer(new PacketHandler.SaveManaConfigPacket(values));
        }
    }

    /**
     * Returns null if any field is blank, fails to parse or falls outside 0 to 1,000,000, so one
     * bad field rejects the set; "1000001" anywhere gives null.
     */
    private int[] readValues() {
        int[] values = new int[fields.size()];

        try {
            for (int i = 0; i < fields.size(); i++) {
                String raw = fields.get(i).m_94155_();
                if (raw.isBlank()) {
                    return null;
                }

                values[i] = Integer.parseInt(raw);
                if (values[i] < 0 || values[i] > 1_000_000) {
                    return null;
                }
            }
        } catch (NumberFormatException exception) {
            return null;
        }

        return values;
    }

    private void populate(int[] values) {
        // The flag surrounds the loop so any responder call caused by m_94144_ leaves dirty alone.
        updating = true;
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).m_94144_(Integer.toString(values[i]));
        }
        updating = false;
    }

    private void loadDefaultsForEditing() {
        // Defaults only fill the fields; nothing is stored until Save, and dirty marks the form as
        // changed.
        populate(ManaProgressionConfig.defaults());
        dirty = true;
        status = Component.m_237115_("screen.mahouisekai.mana.defaults_loaded");
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 14, 0xFFFFFF);
        graphics.m_280653_(
                this.f_96547_,
                Component.m_237115_("screen.mahouisekai.mana.help"),
                this.f_96543_ / 2,
                29,
                0xAACCFF
        );

        int panelWidth = Math.min(410, this.f_96543_ - 20);
        int panelX = (this.f_96543_ - panelWidth) / 2;

        for (int i = 0; i < ManaProgressionConfig.BRACKETS.size(); i++) {
            int y = 59 + i * 27;
            graphics.m_280614_(
                    this.f_96547_,
                    Component.m_237115_(ManaProgressionConfig.BRACKETS.get(i).translationKey()),
                    panelX,
                    y,
                    0xFFFFFF,
                    true
            );
        }

        // Parsed on every draw; while any field is invalid this is null and the preview line is
        // skipped.
        int[] previewRates = readValues();
        if (previewRates != null) {
            // Shows calculateMaxMana for the inputs 30, 80, 100 and 150 using the rates as
            // currently typed.
            Component preview = Component.m_237110_(
                    "screen.mahouisekai.mana.preview",
                    ManaProgressionConfig.calculateMaxMana(30, previewRates),
                    ManaProgressionConfig.calculateMaxMana(80, previewRates),
                    ManaProgressionConfig.calculateMaxMana(100, previewRates),
                    ManaProgressionConfig.calculateMaxMana(150, previewRates)
            );

            graphics.m_280653_(this.f_96547_, preview, this.f_96543_ / 2, 169, 0x8DFFB0);
        }

        // Status uses 0xFFD755 while edits are unsaved and 0xAACCFF otherwise.
        graphics.m_280653_(
                this.f_96547_,
                status,
                this.f_96543_ / 2,
                this.f_96544_ - 39,
                dirty ? 0xFFD755 : 0xAACCFF
        );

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
