// Stand-in for Mahou Tsukai: PlayerManaManager, written from the mod's calls.
package stepsword.mahoutsukai.capability.mahou;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import stepsword.mahoutsukai.networking.ManaSyncPacket;
import stepsword.mahoutsukai.networking.PacketHandler;
import stepsword.mahoutsukai.util.Utils;

public class PlayerManaManager {
    /** Sends the server-side mahou to that player's client copy. */
    public static void updateClientMahou(ServerPlayer player, IMahou mahou) {
        if (player == null || mahou == null) return;
        PacketHandler.sendTo(player, new ManaSyncPacket(mahou.getMaxMana(), mahou.getStoredMana()));
    }

    /** Mana the player can spend (MT would add gems and batteries; the stand-in has none). */
    public static int countMana(Player player) {
        IMahou mahou = Utils.getPlayerMahou(player);
        return mahou == null ? 0 : mahou.getStoredMana();
    }

    /** Takes amount from the player's mana; returns the amount taken, or 0 when short. */
    public static int drainMana(Player player, int amount, boolean noGems, boolean noBatteries) {
        return drainMana(player, amount, noGems, noBatteries, true, false);
    }

    public static int drainMana(Player player, int amount, boolean noGems, boolean noBatteries, boolean sync,
                                boolean simulate) {
        return drainMana(player, amount, noGems, noBatteries, sync, simulate, false);
    }

    /**
     * sync: send the new mana to the client; simulate: check only, take nothing; partial: when short,
     * take what there is and return that instead of 0.
     */
    public static int drainMana(Player player, int amount, boolean noGems, boolean noBatteries, boolean sync,
                                boolean simulate, boolean partial) {
        IMahou mahou = Utils.getPlayerMahou(player);
        if (mahou == null || amount <= 0) return 0;
        int stored = mahou.getStoredMana();
        int taken;
        if (stored >= amount) taken = amount;
        else if (partial) taken = stored;
        else return 0;
        if (!simulate) {
            mahou.setStoredMana(stored - taken);
            if (sync && player instanceof ServerPlayer serverPlayer) updateClientMahou(serverPlayer, mahou);
        }
        return taken;
    }
}
