/*
 * Registers two server commands. mahoumessages lets any player flip a mute flag in their own
 * persistent data. isekaidebug is an operator tool whose subcommands rewrite the persistent data
 * of the selected players. Each debug subcommand resolves its player selector, applies one helper
 * to each target, reports the count to the source and returns that count as the command result.
 * When a change affects the client HUD (title or spell list), the helper also sends a sync packet
 * to that player.
 */
package com.garvelin.mahouisekai;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * No bus or dist is given, so this class listens on the Forge bus, where RegisterCommandsEvent
 * fires, on both dedicated and integrated servers.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai")
public class IsekaiDebugCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        LiteralArgumentBuilder<CommandSourceStack> mahouMessages = Commands.m_82127_("mahoumessages")
                .executes(context -> {
                    // Fails with a command error when the source is not a player, such as the
                    // console, so only players can run this.
                    ServerPlayer player = context.getSource().m_81375_();
                    // A missing key reads as false, so the first run mutes messages.
                    boolean current = player.getPersistentData().m_128471_("IsekaiMessagesMuted");
                    player.getPersistentData().m_128379_("IsekaiMessagesMuted", !current);
                    // Branches on the old value: if it was false, messages are now muted.
                    if (!current) {
                        player.m_213846_(Component.m_237115_("message.mahouisekai.messages_muted"));
                    } else {
                        player.m_213846_(Component.m_237115_("message.mahouisekai.messages_unmuted"));
                    }
                    return 1;
                });
        dispatcher.register(mahouMessages);

        // Each subcommand takes a "targets" player selector, which can match several players at
        // once.
        LiteralArgumentBuilder<CommandSourceStack> debugCommand = Commands.m_82127_("isekaidebug")
                .requires(source -> source.m_6761_(2)) // OP level 2 required
                
                // SUBCOMMAND: RESET
                .then(Commands.m_82127_("reset")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_()).executes(context -> {
                            Collection<ServerPlayer> players = EntityArgument.m_91477_(context, "targets");
                            for (ServerPlayer p : players) {
                                resetPlayerMagic(p);
                            }
                            // The message is built lazily by the supplier, and passing true also
                            // broadcasts it to other operators.
                            context.getSource().m_288197_(() -> Component.m_237110_("command.mahouisekai.debug.reset", players.size()), true);
                            // Returning the number of affected players lets callers such as
                            // execute store read how many were changed.
                            return players.size();
                        }))
                )
                
                // SUBCOMMAND: AWAKEN
                .then(Commands.m_82127_("awaken")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_()).executes(context -> {
                            Collection<ServerPlayer> players = EntityArgument.m_91477_(context, "targets");
                            for (ServerPlayer p : players) {
                                // -1 means no forced level, so any pending level already stored is
                                // kept.
                                triggerAwakeningAnimation(p, -1);
                            }
                            context.getSource().m_288197_(() -> Component.m_237110_("command.mahouisekai.debug.awaken", players.size()), true);
                            return players.size();
                        }))
                )
                
                // SUBCOMMAND: FORCEAWAKEN
                .then(Commands.m_82127_("forceawaken")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 100))
                                        .executes(context -> {
                                            Collection<ServerPlayer> players = EntityArgument.m_91477_(context, "targets");
                                            // The parser enforces the range 1 to 100 before this
                                            // code runs.
                                            int targetLevel = IntegerArgumentType.getInteger(context, "level");
                                            for (ServerPlayer p : players) {
                                                triggerAwakeningAnimation(p, targetLevel);
                                            }
                                            context.getSource().m_288197_(() -> Component.m_237110_("command.mahouisekai.debug.forceawaken", targetLevel, players.size()), true);
                                            return players.size();
                                        })
                                )
                        )
                )
                
                // SUBCOMMAND: SETTITLE
                .then(Commands.m_82127_("settitle")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("titleKey", StringArgumentType.string())
                                        .executes(context -> {
                                            Collection<ServerPlayer> players = EntityArgument.m_91477_(context, "targets");
                                            // Accepts one word or a quoted string, stored
                                            // unchanged as the translation key the client HUD
                                            // translates.
                                            String titleKey = StringArgumentType.getString(context, "titleKey");
                                            for (ServerPlayer p : players) {
                                                setCustomTitle(p, titleKey);
                                            }
                                            context.getSource().m_288197_(() -> Component.m_237110_("command.mahouisekai.debug.settitle", titleKey, players.size()), true);
                                            return players.size();
                                        })
                                )
                        )
                )
                
                // SUBCOMMAND: LEARNALL
                .then(Commands.m_82127_("learnall")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_()).executes(context -> {
                            Collection<ServerPlayer> players = EntityArgument.m_91477_(context, "targets");
                            // Ids 0 to 50 match the 51 entries in the client's spell tables, so
                            // every learned spell gets a name and an icon there.
                            int[] allSpells = new int[51]; // 0 to 50
                            for (int i = 0; i < allSpells.length; i++) {
                                allSpells[i] = i;
                            }
                            
                            for (ServerPlayer p : players) {
                                // Overwrites the whole list, replacing any previous order of
                                // spells.
                                p.getPersistentData().m_128385_("IsekaiSpells", allSpells);
                                // The client only sees the new list through this packet.
                                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new PacketHandler.SyncSpellsPacket(allSpells));
                            }
                            context.getSource().m_288197_(() -> Component.m_237110_("command.mahouisekai.debug.learnall", players.size()), true);
                            return players.size();
                        }))
                )

                // SUBCOMMAND: NOCOOLDOWN
                .then(Commands.m_82127_("nocooldown")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(context -> {
                                    Collection<ServerPlayer> players = EntityArgument.m_91477_(context, "targets");
                                    for (ServerPlayer p : players) {
                                        // Each target is flipped from its own stored value, so a
                                        // mixed group does not end up all on or all off.
                                        boolean currentStatus = p.getPersistentData().m_128471_("IsekaiNoCooldown");
                                        setNoCooldownStatus(p, !currentStatus); // Toggle automatico
                                    }
                                    context.getSource().m_288197_(() -> Component.m_237110_("command.mahouisekai.debug.nocooldown_toggle", players.size()), true);
                                    return players.size();
                                })
                                .then(Commands.m_82129_("active", BoolArgumentType.bool())
                                        .executes(context -> {
                                            Collection<ServerPlayer> players = EntityArgument.m_91477_(context, "targets");
                                            // Sets every target to the same given value instead of
                                            // toggling.
                                            boolean active = BoolArgumentType.getBool(context, "active");
                                            for (ServerPlayer p : players) {
                                                setNoCooldownStatus(p, active);
                                            }
                                            context.getSource().m_288197_(() -> Component.m_237110_("command.mahouisekai.debug.nocooldown_set", active, players.size()), true);
                                            return players.size();
                                        })
                                )
                        )
                );

        dispatcher.register(debugCommand);
    }

    /**
     * Removing a key that is not present does nothing, so this can run on players who never
     * awakened.
     */
    private static void resetPlayerMagic(ServerPlayer player) {
        var persistentData = player.getPersistentData();
        persistentData.m_128473_("IsekaiAwakened");
        persistentData.m_128473_("IsekaiTitle");
        persistentData.m_128473_("IsekaiSpells");
        persistentData.m_128473_("IsekaiStartLevel");
        persistentData.m_128473_("IsekaiBonusSpellsEarned");
        persistentData.m_128473_("AwakeningTimer");
        persistentData.m_128473_("IsekaiPendingLevels");
        persistentData.m_128473_("IsekaiBeamTimer"); 
        persistentData.m_128473_("IsekaiNoCooldown"); // Borrar estado cooldown también
        persistentData.m_128473_("IsekaiChronoStasis");
        persistentData.m_128473_("IsekaiBloodRage");
        persistentData.m_128473_("IsekaiFortuneGift");

        // Checks for null because the attribute instance may be missing, then removes the modifier
        // with this fixed id. Nothing changes if no such modifier is present.
        AttributeInstance maxHealthAttr = player.m_21051_(Attributes.f_22276_);
        if (maxHealthAttr != null) {
            maxHealthAttr.m_22120_(UUID.fromString("BBBB0000-0000-0000-0000-000000000001"));
        }

        // An empty title and an empty spell array match the client's checks that hide the title
        // line and the whole HUD.
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketHandler.SyncTitlePacket(""));
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketHandler.SyncSpellsPacket(new int[0]));
    }

    private static void triggerAwakeningAnimation(ServerPlayer player, int forcedLevel) {
        var persistentData = player.getPersistentData();
        
        // Only the awakened flag is cleared; spells and title stay as they are.
        persistentData.m_128473_("IsekaiAwakened"); 
        
        // With the -1 sentinel, no level is written and any earlier pending value remains.
        if (forcedLevel != -1) {
            persistentData.m_128405_("IsekaiPendingLevels", forcedLevel);
        }
        
        // Sets a 100-tick value, which is five seconds at 20 ticks per second.
        persistentData.m_128405_("AwakeningTimer", 100); 
        
        // A null player argument makes the sound play for everyone nearby, including the target.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12288_, SoundSource.PLAYERS, 0.5f, 1.0f);
        player.m_213846_(Component.m_237115_("message.mahouisekai.resonance"));
    }

    private static void setCustomTitle(ServerPlayer player, String titleKey) {
        var persistentData = player.getPersistentData();
        // Marks the player as awakened too, so a title can be given without going through
        // awakening.
        persistentData.m_128379_("IsekaiAwakened", true);
        persistentData.m_128359_("IsekaiTitle", titleKey);

        // Syncs the title so the HUD shows it right away.
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketHandler.SyncTitlePacket(titleKey));
    }

    // --- MÉTODO DE APOYO PARA COOLDOWNS ---
    private static void setNoCooldownStatus(ServerPlayer player, boolean active) {
        // This flag is read by the toggle path and removed by reset.
        player.getPersistentData().m_128379_("IsekaiNoCooldown", active);
        // Formateamos el mensaje según el estado
        player.m_213846_(Component.m_237115_(active ? "message.mahouisekai.debug.nocooldown_on" : "message.mahouisekai.debug.nocooldown_off"));
    }
}
