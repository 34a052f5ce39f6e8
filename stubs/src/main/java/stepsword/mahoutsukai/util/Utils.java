// Stand-in for Mahou Tsukai: Utils, written from the mod's calls.
package stepsword.mahoutsukai.util;

import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import stepsword.mahoutsukai.capability.mahou.IMahou;
import stepsword.mahoutsukai.capability.mahou.Mahou;

public class Utils {
    /** The one place where each player's mahou (mana) is kept; client and server players each have their own. */
    private static final Map<Player, IMahou> MAHOU = new WeakHashMap<>();

    public enum MAHOU_SELECTION {
        WEAPON,
        WEAPON_NO_NEAR,
        SCROLL_RETRIBUTION
    }

    public static synchronized IMahou getPlayerMahou(Player player) {
        if (player == null) return null;
        return MAHOU.computeIfAbsent(player, p -> new Mahou());
    }

    /** The entity closest to the player's line of sight within range: within 8 degrees of the look
     *  direction, or, when nearAllowed, within 3 blocks and 45 degrees. */
    public static Entity selectEntityNearCursor(Player player, double range, Level level, Predicate<Entity> predicate,
                                                boolean nearAllowed) {
        if (player == null || level == null) return null;
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Entity best = null;
        double bestCos = -2;
        for (Entity e : level.m_6249_(player, player.m_20191_().m_82400_(range), predicate)) {
            Vec3 centre = new Vec3(e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5D, e.m_20189_());
            Vec3 to = centre.m_82546_(eye);
            double dist = to.m_82554_(Vec3.f_82478_);
            if (dist > range || dist < 1.0E-6D) continue;
            double cos = to.m_82541_().m_82526_(look);
            boolean onCursor = cos >= Math.cos(Math.toRadians(8));
            boolean near = nearAllowed && dist <= 3.0D && cos >= Math.cos(Math.toRadians(45));
            if ((onCursor || near) && cos > bestCos) {
                bestCos = cos;
                best = e;
            }
        }
        return best;
    }

    /** Whether an entity can be selected for the given selection kind. */
    public static boolean getPredicate(MAHOU_SELECTION selection, Entity entity, Player player) {
        if (entity == null || entity == player || !entity.m_6084_()) return false;
        return switch (selection) {
            case WEAPON, WEAPON_NO_NEAR -> entity instanceof LivingEntity;
            case SCROLL_RETRIBUTION -> entity instanceof Player;
        };
    }

    public static boolean getPredicate(HashSet<MAHOU_SELECTION> selections, Entity entity, Player player) {
        for (MAHOU_SELECTION selection : selections) {
            if (getPredicate(selection, entity, player)) return true;
        }
        return false;
    }

    public static boolean nearAllowed(MAHOU_SELECTION selection) {
        return selection != MAHOU_SELECTION.WEAPON_NO_NEAR;
    }

    public static boolean nearAllowed(HashSet<MAHOU_SELECTION> selections) {
        for (MAHOU_SELECTION selection : selections) {
            if (!nearAllowed(selection)) return false;
        }
        return true;
    }
}
