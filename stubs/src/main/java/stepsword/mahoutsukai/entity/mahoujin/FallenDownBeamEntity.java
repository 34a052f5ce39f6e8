// Stand-in for Mahou Tsukai: FallenDownBeamEntity, written from the mod's calls.
package stepsword.mahoutsukai.entity.mahoujin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import stepsword.mahoutsukai.entity.MahouEntity;

/** Fallen Down in beam mode: a beam circle that lives while its spell is held. */
public class FallenDownBeamEntity extends MahouEntity {
    public static final EntityType<FallenDownBeamEntity> TYPE = type("fallen_down_beam", 1.0F, 1.0F);

    public FallenDownBeamEntity(Level level, Player caster) {
        super(TYPE, level, caster);
        life = 600;
    }
}
