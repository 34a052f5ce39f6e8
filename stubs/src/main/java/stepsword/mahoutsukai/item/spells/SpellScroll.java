// Stand-in for Mahou Tsukai: SpellScroll, written from the mod's calls.
package stepsword.mahoutsukai.item.spells;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

import stepsword.mahoutsukai.capability.mahou.PlayerManaManager;
import stepsword.mahoutsukai.capability.scrollmahou.IScrollMahou;
import stepsword.mahoutsukai.capability.scrollmahou.ScrollMahouProvider;

/**
 * A one-use spell scroll: using it pays getInitialManaCost() and casts doSpell; the scroll is used
 * up when the cast succeeds.
 */
public class SpellScroll extends Item {
    private final String spellName;
    private final int manaCost;

    public SpellScroll(String spellName) {
        this(spellName, 0);
    }

    public SpellScroll(String spellName, int manaCost) {
        super(new Item.Properties().m_41487_(16));
        this.spellName = spellName;
        this.manaCost = manaCost;
    }

    public String getSpellName() {
        return spellName;
    }

    public int getInitialManaCost() {
        return manaCost;
    }

    /** The spell itself; the plain scroll has no further effect and succeeds. */
    public boolean doSpell(Player player, IScrollMahou mahou) {
        return true;
    }

    /** Pays the cost and casts; true when the scroll should be used up. */
    public boolean shouldConsume(Player player, ItemStack stack) {
        int cost = getInitialManaCost();
        if (cost > 0 && PlayerManaManager.drainMana(player, cost, false, false) < cost) {
            player.m_5661_(Component.m_237110_("mahoutsukai.mana.not_enough", cost), true);
            return false;
        }
        IScrollMahou mahou = stack.getCapability(ScrollMahouProvider.MAHOU).orElse(null);
        if (mahou != null) {
            mahou.setCasterUUID(player.m_20148_());
            mahou.setCasterName(player.m_36316_().getName());
        }
        return doSpell(player, mahou);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.m_5776_() && shouldConsume(player, stack)) {
            if (!player.m_7500_()) stack.m_41774_(1);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
        return new ScrollMahouProvider();
    }
}
