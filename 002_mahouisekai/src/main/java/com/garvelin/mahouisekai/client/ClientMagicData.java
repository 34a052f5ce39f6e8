/*
 * Static, client-side store for magic state pushed from elsewhere: cooldowns and titles keyed by
 * id, timer lines, a virtual cast flag and a fey-sight end point. Each deadline is stored as the
 * level's m_46467_() plus a duration, so reads against the same clock expire it automatically.
 * clear() resets every field.
 */
package com.garvelin.mahouisekai.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ClientMagicData
{
    /**
     * Maps a spell id to its absolute end point. Expired entries are removed only when they are
     * read.
     */
    private static final Map<Integer, Long> cooldowns = new HashMap<>();
    private static final Map<Integer, PlayerTitle> playerTitles = new HashMap<>();
    private static List<Component> activeTimers = List.of();
    private static boolean virtualHolding;
    /**
     * Holds -1 whenever virtualHolding is false, as enforced by setVirtualCastState.
     */
    private static int virtualSpellId = -1;
    private static long virtualFeySightEnd;

    public static void setCooldown(int spellId, int ticks)
    {
        // With no level loaded, the cooldown is dropped instead of being stored.
        if (Minecraft.m_91087_().f_91073_ != null)
        {
            long endTime = Minecraft.m_91087_().f_91073_.m_46467_() + (long) ticks;
            cooldowns.put(spellId, endTime);
        }
    }

    public static double getRemainingCooldownSeconds(int spellId)
    {
        if (Minecraft.m_91087_().f_91073_ == null || !cooldowns.containsKey(spellId))
            return 0.0;

        long currentTime = Minecraft.m_91087_().f_91073_.m_46467_();
        long endTime = cooldowns.get(spellId);

        if (currentTime >= endTime)
        {
            cooldowns.remove(spellId);
            return 0.0;
        }

        // The remaining difference is divided by 20.0, so an end point 60 ahead gives 3.0.
        return (double) (endTime - currentTime) / 20.0;
    }

    public static void setActiveTimers(List<Component> timers)
    {
        // Stores an immutable copy, so later edits to the caller's list have no effect here.
        activeTimers = List.copyOf(timers);
    }

    public static void setPlayerTitle(int entityId, String title, boolean ascended)
    {
        // A null or blank title removes the entry instead of storing an empty one.
        if (title == null || title.isBlank())
            playerTitles.remove(entityId);
        else
            playerTitles.put(entityId, new PlayerTitle(title, ascended));

        // The name is refreshed at once so that the title change appears through the name-format
        // event.
        if (Minecraft.m_91087_().f_91073_ != null
                && Minecraft.m_91087_().f_91073_.m_6815_(entityId) instanceof Player player)
            player.refreshDisplayName();
    }

    public static PlayerTitle getPlayerTitle(int entityId)
    {
        return playerTitles.get(entityId);
    }

    public record PlayerTitle(String title, boolean ascended) {}

    public static List<Component> getActiveTimers()
    {
        return activeTimers;
    }

    public static void setVirtualCastState(boolean holding, int spellId)
    {
        virtualHolding = holding;
        virtualSpellId = holding ? spellId : -1;
    }

    public static boolean isVirtualHolding()
    {
        return virtualHolding;
    }

    public static int getVirtualSpellId()
    {
        return virtualSpellId;
    }

    public static void startVirtualFeySight(int durationTicks)
    {
        if (Minecraft.m_91087_().f_91073_ != null)
            virtualFeySightEnd = Minecraft.m_91087_().f_91073_.m_46467_() + durationTicks;
    }

    public static boolean isVirtualFeySightActive()
    {
        return Minecraft.m_91087_().f_91073_ != null
                && Minecraft.m_91087_().f_91073_.m_46467_() < virtualFeySightEnd;
    }

    public static void clear()
    {
        cooldowns.clear();
        playerTitles.clear();
        activeTimers = List.of();
        virtualHolding = false;
        virtualSpellId = -1;
        virtualFeySightEnd = 0L;
    }
}
