// Stand-in for Forge 47: FakePlayer, written from the mod's calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client behind it: messages sent to it reach no one. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.m_7654_(), level, name);
    }

    @Override
    public void m_5661_(Component message, boolean overlay) {
    }

    @Override
    public void m_213846_(Component message) {
    }
}
