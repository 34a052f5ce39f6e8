// Stand-in for Mahou Tsukai: FallenDownSpellScroll, written from the mod's calls.
package stepsword.mahoutsukai.item.spells.secret;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import stepsword.mahoutsukai.capability.scrollmahou.IScrollMahou;
import stepsword.mahoutsukai.entity.mahoujin.FallenDownBeamEntity;
import stepsword.mahoutsukai.entity.mahoujin.FallenDownEntity;
import stepsword.mahoutsukai.item.spells.SpellScroll;

/** Calls down Fallen Down at the caster: burial mode (0) or beam mode (1), kept on the stack. */
public class FallenDownSpellScroll extends SpellScroll {
    public FallenDownSpellScroll() {
        super("fallen_down", 3000);
    }

    public int getBeamMode(ItemStack stack) {
        return stack.m_41784_().m_128451_("beam_mode");
    }

    public void setBeamMode(ItemStack stack, int mode) {
        stack.m_41784_().m_128405_("beam_mode", mode);
    }

    @Override
    public boolean doSpell(Player player, IScrollMahou mahou) {
        ItemStack held = player.m_21205_();
        boolean beam = held.m_41720_() == this && getBeamMode(held) == 1;
        Entity e = beam ? new FallenDownBeamEntity(player.m_9236_(), player) : new FallenDownEntity(player.m_9236_(), player);
        e.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        player.m_9236_().m_7967_(e);
        return true;
    }
}
