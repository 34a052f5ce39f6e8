// Stand-in for Mahou Tsukai: MahoujinTileEntity, written from the mod's calls.
package stepsword.mahoutsukai.tile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A magic circle's block entity: remembers who drew (cast) it. */
public class MahoujinTileEntity extends BlockEntity {
    private UUID casterUUID;
    private String casterName = "";

    public MahoujinTileEntity(BlockPos pos, BlockState state) {
        this(ModTiles.MAHOUJIN.get(), pos, state);
    }

    public MahoujinTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setCaster(Player player) {
        this.casterUUID = player.m_20148_();
        this.casterName = player.m_36316_().getName();
        m_6596_();
    }

    public void setCasterUUID(UUID uuid) {
        this.casterUUID = uuid;
        m_6596_();
    }

    public UUID getCasterUUID() {
        return casterUUID;
    }

    public String getCasterName() {
        return casterName;
    }
}
