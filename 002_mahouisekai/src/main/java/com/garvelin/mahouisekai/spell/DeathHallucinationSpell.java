/*
 * Fakes the caster's death. cast applies two effects for a set time, sets the IsekaiFakeDeath
 * flag, and resets nearby mobs aimed at the caster. It plays sounds and particles, shows nearby
 * players a dying copy through spawnFakeCorpse, and pushes the caster backwards. The copy exists
 * only as client packets, and a task on the server's executor removes it one second later. An echo
 * flag lengthens the effects and strengthens the push.
 */
package com.garvelin.mahouisekai.spell;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

public class DeathHallucinationSpell implements ISpell {
    @Override public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;
        // dur is in ticks and power scales the push; it is negative so the push points away from
        // where the caster looks.
        int dur = 80; double power = -3.0;
        // With an echo the flag is cleared and the values become 120 ticks and -4.5.
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) { player.getPersistentData().m_128473_("IsekaiPendingEchoSpell"); dur += 40; power = -4.5; MagicEchoSpell.triggerEchoVisuals(player); player.m_213846_(Component.m_237115_("message.mahouisekai.echo.death_hallucination_amplified")); }
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, dur, 0, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 1, false, false, true));
        player.getPersistentData().m_128379_("IsekaiFakeDeath", true);
        // The caster's box grown by 24 blocks each way; every mob inside whose m_5448_ is the
        // caster is given a null target through m_6710_.
        AABB aabb = player.m_20191_().m_82400_(24.0);
        for (Mob mob : level.m_45976_(Mob.class, aabb)) { if (mob.m_5448_() == player) mob.m_6710_(null); }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12322_, SoundSource.PLAYERS, 1f, 1f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1f, 0.5f);
        level.m_8767_(ParticleTypes.f_123747_, player.m_20185_(), player.m_20186_()+1, player.m_20189_(), 1, 0,0,0,0);
        level.m_8767_(ParticleTypes.f_123798_, player.m_20185_(), player.m_20186_()+1, player.m_20189_(), 30, 0.5,0.5,0.5,0.1);
        spawnFakeCorpse(player, level);
        // The look vector is normalized and scaled by power, e.g. looking along +x with power -3
        // gives x = -3. Only its x and z are used, with a fixed upward 0.2.
        Vec3 back = player.m_20154_().m_82541_().m_82490_(power);
        player.m_20334_(back.f_82479_, 0.2, back.f_82481_); player.f_19864_ = true; return true;
    }
    // sends nearby players a copy of the caster that plays the death animation
    private void spawnFakeCorpse(ServerPlayer realPlayer, ServerLevel level) {
        // A fresh random UUID keeps the copy apart from the real player on clients, while the
        // copied name and profile properties make it look like the caster.
        UUID fakeUuid = UUID.randomUUID(); GameProfile fakeProfile = new GameProfile(fakeUuid, realPlayer.m_6302_());
        // The FakePlayer only serves as the packet source at the caster's position and view
        // angles; it is not added to the level here.
        fakeProfile.getProperties().putAll(realPlayer.m_36316_().getProperties()); FakePlayer fakePlayer = new FakePlayer(level, fakeProfile);
        fakePlayer.m_7678_(realPlayer.m_20185_(), realPlayer.m_20186_(), realPlayer.m_20189_(), realPlayer.m_146908_(), realPlayer.m_146909_());
        // All five packets are built up front, so the delayed task reuses the removal pair with
        // the same entity id and UUID.
        ClientboundPlayerInfoUpdatePacket pInfo = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER, fakePlayer);
        ClientboundAddEntityPacket pSpawn = new ClientboundAddEntityPacket(fakePlayer);
        ClientboundEntityEventPacket pDeath = new ClientboundEntityEventPacket(fakePlayer, (byte)3);
        ClientboundRemoveEntitiesPacket pRemove = new ClientboundRemoveEntitiesPacket(fakePlayer.m_19879_());
        ClientboundPlayerInfoRemovePacket pRemoveInfo = new ClientboundPlayerInfoRemovePacket(List.of(fakeUuid));
        List<ServerPlayer> viewers = new ArrayList<>();
        // Each player of this level with m_20280_ below 4096 gets the list entry, the spawn and
        // the death event, in that order. They are collected so the same set later gets the
        // removals.
        for (ServerPlayer v : level.m_6907_()) { if (v.m_20280_(realPlayer) < 4096.0) { v.f_8906_.m_9829_(pInfo); v.f_8906_.m_9829_(pSpawn); v.f_8906_.m_9829_(pDeath); viewers.add(v); } }
        // After the 20-tick death animation the copy and its list entry are removed from the same viewers.
        CompletableFuture.delayedExecutor(1L, TimeUnit.SECONDS, level.m_7654_()).execute(() -> { for (ServerPlayer v : viewers) { v.f_8906_.m_9829_(pRemove); v.f_8906_.m_9829_(pRemoveInfo); } });
    }
    @Override public int getManaCost() { return 1000; } @Override public int getCooldownTicks() { return 1200; } @Override public int getRequiredLevel() { return 50; } @Override public String getTranslationKey() { return "spell.mahouisekai.death_hallucination"; } @Override public String getIconItemPath() { return "minecraft:skeleton_skull"; } @Override public int getSpellWeight() { return 15; }
    /**
     * handlesOwnEcho matches cast, which reads and clears the echo flag itself.
     */
    @Override public boolean canEcho() { return true; } @Override public boolean handlesOwnEcho() { return true; }
}
