package com.garvelin.mahouisekai;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class TitleHandler {

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        CompoundTag persistentData = event.getEntity().getPersistentData();

        // Players without a stored title keep their default name.
        if (persistentData.m_128441_("IsekaiTitle")) {
            String titleKey = persistentData.m_128461_("IsekaiTitle");
            // Shown as title, space, name. The "§r" resets formatting so the title's style does
            // not carry into the name.
            String originalName = event.getUsername().getString();

            // ⭐ Dịch key tên danh hiệu thành Component theo ngôn ngữ của Client Player
            Component translatedTitle = Component.m_237115_(titleKey);

            // Hiển thị khung tên mới: Danh_hiệu TênNgười_chơi
            event.setDisplayname(Component.m_237113_("")
                    .m_7220_(translatedTitle)
                    .m_130946_(" §r" + originalName));
        }
    }
}
