// Stand-in for Mahou Tsukai: Mahoujin (the base magic circle block), written from the mod's calls.
package stepsword.mahoutsukai.block.spells;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.registries.ForgeRegistries;

import stepsword.mahoutsukai.block.BlockBase;
import stepsword.mahoutsukai.item.ModItems;
import stepsword.mahoutsukai.tile.MahoujinTileEntity;
import stepsword.mahoutsukai.tile.SingleUseMahoujinTileEntity;
import stepsword.mahoutsukai.util.UnorderedList;

/**
 * The base magic circle. Three powdered catalysts dropped on it plus a spell cloth (held and
 * right-clicked, or dropped on it) turn it into the circle its recipe names.
 */
public class Mahoujin extends BlockBase implements EntityBlock {
    public Mahoujin() {
        super("mahoujin");
    }

    /** The school ("mahoutsukai_<school>") of the spell a set of catalysts makes. */
    public static String getClassOfSpell(UnorderedList catalysts) {
        String school = MahoujinRecipeRegistrar.schools.get(catalysts);
        return school == null ? "mahoutsukai_secret" : school;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MahoujinTileEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        Item cloth = ModItems.spell_cloth.get();
        ItemStack held = player.m_21120_(hand);
        AABB area = new AABB(pos).m_82400_(1.0D);
        List<ItemEntity> catalystEntities = new ArrayList<>();
        ItemEntity droppedCloth = null;
        for (ItemEntity item : level.m_6443_(ItemEntity.class, area, e -> e.m_6084_())) {
            Item type = item.m_32055_().m_41720_();
            if (type == cloth && droppedCloth == null) droppedCloth = item;
            var key = ForgeRegistries.ITEMS.getKey(type);
            if (key != null && MahoujinRecipeRegistrar.isPowder(key.toString()) && catalystEntities.size() < 3) {
                catalystEntities.add(item);
            }
        }
        if (catalystEntities.size() < 3) {
            if (!held.m_150930_(cloth)) return InteractionResult.PASS;
            player.m_5661_(Component.m_237115_("mahoutsukai.mahoujin.missing_catalysts"), true);
            return InteractionResult.SUCCESS;
        }
        UnorderedList catalysts = new UnorderedList();
        for (ItemEntity item : catalystEntities) {
            catalysts.add(ForgeRegistries.ITEMS.getKey(item.m_32055_().m_41720_()).toString());
        }
        BlockBase result = MahoujinRecipeRegistrar.recipes.get(catalysts);
        if (result == null) {
            player.m_5661_(Component.m_237115_("mahoutsukai.mahoujin.unknown_recipe"), true);
            return InteractionResult.SUCCESS;
        }
        boolean heldCloth = held.m_150930_(cloth);
        if (Boolean.TRUE.equals(MahoujinRecipeRegistrar.needsCloth.get(catalysts))) {
            if (heldCloth) {
                if (!player.m_7500_()) held.m_41774_(1);
            } else if (droppedCloth != null) {
                consume(droppedCloth);
            } else {
                player.m_5661_(Component.m_237115_("mahoutsukai.mahoujin.needs_cloth"), true);
                return InteractionResult.SUCCESS;
            }
        }
        for (ItemEntity item : catalystEntities) consume(item);
        level.m_46597_(pos, result.m_49966_());
        if (level.m_7702_(pos) instanceof SingleUseMahoujinTileEntity tile) {
            tile.setCatalysts(catalysts);
            tile.setCaster(player);
            tile.setSpellClass(getClassOfSpell(catalysts));
        } else if (level.m_7702_(pos) instanceof MahoujinTileEntity tile) {
            tile.setCaster(player);
        }
        return InteractionResult.SUCCESS;
    }

    private static void consume(ItemEntity item) {
        item.m_32055_().m_41774_(1);
        if (item.m_32055_().m_41619_()) item.m_146870_();
    }
}
