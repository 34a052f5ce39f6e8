// Stand-in for Mahou Tsukai: GandrSpellScroll, written from the mod's calls.
package stepsword.mahoutsukai.item.spells.secret;

import java.util.ArrayList;

import net.minecraft.world.entity.player.Player;

import stepsword.mahoutsukai.capability.mahou.IMahou;
import stepsword.mahoutsukai.capability.scrollmahou.IScrollMahou;
import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.entity.mahoujin.GandrEntity;
import stepsword.mahoutsukai.item.spells.SpellScroll;
import stepsword.mahoutsukai.util.Utils;

/** Fires a Gandr bullet along the look; its damage grows with the caster's max mana. */
public class GandrSpellScroll extends SpellScroll {
    public GandrSpellScroll() {
        super("gandr", 100);
    }

    public double getDamage(IMahou mahou) {
        return MTConfig.GANDR_DAMAGE * (1.0D + (mahou == null ? 0 : mahou.getMaxMana()) / 1000.0D);
    }

    @Override
    public boolean doSpell(Player player, IScrollMahou mahou) {
        GandrEntity gandr = new GandrEntity(player.m_9236_(), player, 0.1F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F);
        gandr.damage = (float) getDamage(Utils.getPlayerMahou(player));
        gandr.effects = new ArrayList<>();
        gandr.setLookPos(false, player, gandr);
        gandr.setFired(true);
        gandr.m_20256_(player.m_20154_().m_82490_(MTConfig.GANDR_SPEED));
        player.m_9236_().m_7967_(gandr);
        return true;
    }
}
