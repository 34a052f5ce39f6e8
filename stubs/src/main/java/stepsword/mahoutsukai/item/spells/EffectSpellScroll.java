// Stand-in for Mahou Tsukai: EffectSpellScroll (scrolls that give the caster an effect), written for ModItems.
package stepsword.mahoutsukai.item.spells;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;

import stepsword.mahoutsukai.capability.scrollmahou.IScrollMahou;
import stepsword.mahoutsukai.util.EffectUtil;

public class EffectSpellScroll extends SpellScroll {
    private final Supplier<? extends MobEffect> effect;
    private final IntSupplier duration;

    public EffectSpellScroll(String spellName, int manaCost, Supplier<? extends MobEffect> effect, IntSupplier duration) {
        super(spellName, manaCost);
        this.effect = effect;
        this.duration = duration;
    }

    @Override
    public boolean doSpell(Player player, IScrollMahou mahou) {
        EffectUtil.buff(player, effect.get(), true, duration.getAsInt(), false);
        return true;
    }
}
