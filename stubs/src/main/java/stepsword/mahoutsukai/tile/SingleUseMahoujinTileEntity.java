// Stand-in for Mahou Tsukai: SingleUseMahoujinTileEntity, written from the mod's calls.
package stepsword.mahoutsukai.tile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import stepsword.mahoutsukai.util.UnorderedList;

/** A circle made from catalysts that gives one item when used, then disappears. */
public class SingleUseMahoujinTileEntity extends MahoujinTileEntity {
    private UnorderedList catalysts = new UnorderedList();
    private String spellClass = "";

    public SingleUseMahoujinTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public UnorderedList getCatalysts() {
        return catalysts;
    }

    public void setCatalysts(UnorderedList catalysts) {
        this.catalysts = catalysts;
        m_6596_();
    }

    public String getSpellClass() {
        return spellClass;
    }

    public void setSpellClass(String spellClass) {
        this.spellClass = spellClass;
    }

    /** What using the circle gives; subclasses decide. */
    public ItemStack getItemToGive() {
        return ItemStack.f_41583_;
    }
}
