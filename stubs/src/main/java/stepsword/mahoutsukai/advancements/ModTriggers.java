// Stand-in for Mahou Tsukai: ModTriggers, written from the mod's calls.
package stepsword.mahoutsukai.advancements;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class ModTriggers {
    public static final MahouTrigger BAKURETSU = new MahouTrigger("bakuretsu");

    /** Counts, per player, how often the trigger fired. */
    public static class MahouTrigger {
        private final String id;
        private final Map<UUID, Integer> counts = new HashMap<>();

        public MahouTrigger(String id) {
            this.id = id;
        }

        public String getId() {
            return "mahoutsukai:" + id;
        }

        public void trigger(ServerPlayer player) {
            counts.merge(player.m_20148_(), 1, Integer::sum);
        }

        public int getCount(UUID player) {
            return counts.getOrDefault(player, 0);
        }
    }
}
