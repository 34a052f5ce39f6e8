// Stand-in for Forge 47: AdvancementEvent, written from the mod's calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.advancements.Advancement;
import net.minecraft.world.entity.player.Player;

/** Base of the advancement events: EARN when one is completed, PROGRESS when a criterion changes. */
public class AdvancementEvent extends PlayerEvent {
    private final Advancement advancement;

    public AdvancementEvent(Player player, Advancement advancement) {
        super(player);
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    public static class AdvancementEarnEvent extends AdvancementEvent {
        public AdvancementEarnEvent(Player player, Advancement earned) {
            super(player, earned);
        }
    }

    public static class AdvancementProgressEvent extends AdvancementEvent {
        public enum ProgressType { GRANT, REVOKE }

        private final String criterionName;
        private final ProgressType progressType;

        /**
         * Forge's progress event also carries the AdvancementProgress, read through
         * getAdvancementProgress(); this stub drops it.
         */
        public AdvancementProgressEvent(Player player, Advancement advancement, String criterionName,
                ProgressType progressType) {
            super(player, advancement);
            this.criterionName = criterionName;
            this.progressType = progressType;
        }

        public String getCriterionName() {
            return criterionName;
        }

        public ProgressType getProgressType() {
            return progressType;
        }
    }
}
