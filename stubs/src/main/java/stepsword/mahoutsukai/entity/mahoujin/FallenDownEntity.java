// Stand-in for Mahou Tsukai: FallenDownEntity, written from the mod's calls.
package stepsword.mahoutsukai.entity.mahoujin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import stepsword.mahoutsukai.entity.MahouEntity;

/** Fallen Down in burial mode: a circle that lives while its spell is held. */
public class FallenDownEntity extends MahouEntity {
    public static final EntityType<FallenDownEntity> TYPE = type("fallen_down", 3.0F, 0.5F);

    public FallenDownEntity(Level level, Player caster) {
        super(TYPE, level, caster);
        life = 600;
    }
}
