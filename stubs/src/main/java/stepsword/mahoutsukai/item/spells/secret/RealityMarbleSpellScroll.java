// Stand-in for Mahou Tsukai: the reality marble scroll, written from the mod's calls.
package stepsword.mahoutsukai.item.spells.secret;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import stepsword.mahoutsukai.capability.scrollmahou.IScrollMahou;
import stepsword.mahoutsukai.item.spells.SpellScroll;

/** Takes the caster into the mahoutsukai:reality_marble dimension, at the same place. */
public class RealityMarbleSpellScroll extends SpellScroll {
    public RealityMarbleSpellScroll(String spellName, int manaCost) {
        super(spellName, manaCost);
    }

    @Override
    public boolean doSpell(Player player, IScrollMahou mahou) {
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        ServerLevel marble = serverPlayer.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("mahoutsukai", "reality_marble")));
        if (marble == null || player.m_9236_() == marble) return false;
        serverPlayer.m_8999_(marble, player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        return true;
    }
}
