/*
 * Runs a spell by id for a player, applying cooldown, level, mana and echo rules around the
 * spell's own cast. A release goes straight to the spell. A press checks cooldown, reserves an
 * extra cost when the echo flag is armed, casts, then sets the cooldown or refunds on failure.
 * State passes between steps through the player's persistent-data keys: the bypass and scroll
 * flags, the armed echo flag and the pending echo spell id.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;
import com.garvelin.mahouisekai.util.SpellPracticeManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class SpellDispatcher {

    public static boolean executeSpell(ServerPlayer player, int spellId, boolean isPressed) {
        if (player.m_9236_().m_5776_() || !SpellRegistry.hasSpell(spellId)) return false;

        ISpell spell = SpellRegistry.getSpell(spellId);
        
        boolean bypassMana = player.getPersistentData().m_128471_("IsekaiBypassMana");
        boolean isScroll = player.getPersistentData().m_128471_("IsekaiCastFromScroll");

        // --- リリース処理 ---
        if (!isPressed) {
            // Releases skip the cooldown, level and mana checks.
            return spell.cast(player, (ServerLevel) player.m_9236_(), false);
        }

        // --- プレス（発動）処理 ---
        // 1. クールダウン判定
        if (!bypassMana && !isScroll && MagicUtil.isOnCooldown(player, spellId)) return false;

        // 2. 魔導的追撃（エコー発動）判定とコスト予約（消費）
        boolean echoActive = !bypassMana 
                          && !(spell instanceof MagicEchoSpell) 
                          && spell.canEcho()
                          && player.getPersistentData().m_128471_("IsekaiMagicEchoActive");
        
        // An armed echo charges the spell's cost once up front, on top of the normal cost below,
        // so a 500-cost spell takes 1000 in all. The flag is disarmed and the id stored for the
        // spell or the later block to use.
        if (echoActive) {
            if (!MagicUtil.consumeMana(player, spell.getManaCost())) return false;
            player.getPersistentData().m_128379_("IsekaiMagicEchoActive", false);
            player.getPersistentData().m_128405_("IsekaiPendingEchoSpell", spellId);
        }

        boolean castSuccess = false;

        // Virtual spells are cast without the level or mana checks done here. A cooldown is set
        // only for a non-scroll, non-chargeable success that does not handle its own echo.
        if (spell instanceof VirtualMahouSpell virtualSpell) {
            castSuccess = spell.cast(player, (ServerLevel) player.m_9236_(), true);
            if (castSuccess && !isScroll && !virtualSpell.isChargeable() && !spell.handlesOwnEcho()) {
                // 融合魔術などの即時発動
                if (spell.getCooldownTicks() > 0) MagicUtil.setCooldown(player, spellId, spell.getCooldownTicks());
            }
        } else {
            // 条件チェック
            if (isScroll || SpellPracticeManager.isPracticed(player, spellId) || MagicUtil.hasRequiredLevel(player, spell.getRequiredLevel())) {
                // コスト消費
                if (bypassMana || MagicUtil.consumeMana(player, spell.getManaCost())) {
                    // Cost is taken before casting; if the cast returns false, it is given back
                    // unless mana was bypassed.
                    if (spell.cast(player, (ServerLevel) player.m_9236_(), true)) {
                        // クールダウン設定 (スペル ID 17 は免除)
                        if (!bypassMana && !isScroll && spellId != 17 && spell.getCooldownTicks() > 0) {
                            MagicUtil.setCooldown(player, spellId, spell.getCooldownTicks());
                        }
                        castSuccess = true;
                    } else {
                        if (!bypassMana) MagicUtil.refundManaCost(player, spell.getManaCost());
                    }
                }
            }
        }

        // The echo's up-front cost is refunded separately, the flag re-armed and the stored id
        // cleared. A 500-cost cast that returns false therefore gets both 500 charges back.
        if (!castSuccess && echoActive) {
            // 失敗した場合はエコーを回復・実行状態をキャンセル
            MagicUtil.refundManaCost(player, spell.getManaCost());
            player.getPersistentData().m_128379_("IsekaiMagicEchoActive", true);
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
        }

        // 3. 魔導的追撃（詠唱後エコー）の予約
        if (castSuccess && player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            // スペル自身がエコーを処理しない場合のみ予約
            if (player.getPersistentData().m_128451_("IsekaiPendingEchoSpell") == spellId && !spell.handlesOwnEcho()) {
                // Only reached when the stored id still matches this spell and the spell does not
                // handle echoes itself. Spells that remove the key during cast skip this block.
                player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
                // Queues a repeat of the same spell id, with the value 15, for the player in their
                // current level.
                MagicEchoSpell.addPendingEcho((ServerLevel) player.m_9236_(), player.m_20148_(), spellId, 15);
                MagicEchoSpell.triggerEchoVisuals(player);
            }
        }

        return castSuccess;
    }

    /**
     * Unknown ids report a cost of 0.
     */
    public static int getSpellManaCost(int spellId) {
        return SpellRegistry.hasSpell(spellId) ? SpellRegistry.getSpell(spellId).getManaCost() : 0;
    }
}
