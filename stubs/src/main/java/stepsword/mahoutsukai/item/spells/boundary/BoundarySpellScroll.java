// Stand-in for Mahou Tsukai: BoundarySpellScroll, written from the mod's calls.
package stepsword.mahoutsukai.item.spells.boundary;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import stepsword.mahoutsukai.block.BlockBase;
import stepsword.mahoutsukai.capability.scrollmahou.IScrollMahou;
import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.item.spells.SpellScroll;
import stepsword.mahoutsukai.tile.MahoujinTileEntity;

/** Places its boundary circle on the face the caster looks at. */
public class BoundarySpellScroll extends SpellScroll {
    private final Supplier<? extends BlockBase> boundaryBlock;

    public BoundarySpellScroll(String spellName, int manaCost, Supplier<? extends BlockBase> boundaryBlock) {
        super(spellName, manaCost);
        this.boundaryBlock = boundaryBlock;
    }

    public BlockBase getBoundaryBlock() {
        return boundaryBlock.get();
    }

    @Override
    public boolean doSpell(Player player, IScrollMahou mahou) {
        HitResult hit = player.m_19907_(MTConfig.GLOBAL_LOOK_RANGE, 0.0F, false);
        if (!(hit instanceof BlockHitResult blockHit) || hit.m_6662_() != HitResult.Type.BLOCK) return false;
        BlockPos pos = blockHit.m_82425_().m_121945_(blockHit.m_82434_());
        Level level = player.m_9236_();
        if (!level.m_46859_(pos)) return false;
        level.m_46597_(pos, getBoundaryBlock().m_49966_());
        if (level.m_7702_(pos) instanceof MahoujinTileEntity tile) tile.setCaster(player);
        return true;
    }
}
