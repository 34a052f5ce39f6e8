/*
 * Client-only Forge listener that rewrites player names using the titles cached in
 * ClientMagicData. Each name-format event uses whatever title is stored at that moment.
 */
package com.garvelin.mahouisekai.client;

import com.garvelin.mahouisekai.util.TitleProgression;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientTitleDisplayHandler
{
    private ClientTitleDisplayHandler() {}

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event)
    {
        ClientMagicData.PlayerTitle title = ClientMagicData.getPlayerTitle(event.getEntity().m_19879_());
        // Players without a cached title keep the default display name.
        if (title == null)
            return;

        event.setDisplayname(TitleProgression.decoratePlayerName(event.getUsername(), title.title(), title.ascended()));
    }
}
