// Stand-in for Minecraft 1.20.1: PlayerAdvancements, written from the mod's calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

/** One player's advancement progress, kept per advancement. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** getOrStartProgress */
    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, AdvancementProgress::new);
    }

    /**
     * award: marks the criterion done. Posts Forge's AdvancementEarnEvent when this completes the
     * advancement, and AdvancementProgressEvent (GRANT). False when nothing changed.
     */
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress p = m_135996_(advancement);
        boolean wasDone = p.m_8193_();
        if (!p.grant(criterion)) {
            return false;
        }
        if (!wasDone && p.m_8193_()) {
            MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        }
        MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementProgressEvent(player, advancement, criterion,
                AdvancementEvent.AdvancementProgressEvent.ProgressType.GRANT));
        return true;
    }

    /** Marks the criterion not done (for /advancement revoke); posts the REVOKE progress event. */
    public boolean revoke(Advancement advancement, String criterion) {
        if (!m_135996_(advancement).revoke(criterion)) {
            return false;
        }
        MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementProgressEvent(player, advancement, criterion,
                AdvancementEvent.AdvancementProgressEvent.ProgressType.REVOKE));
        return true;
    }
}
