// Stand-in for Mahou Tsukai: SpatialDisorientationMahoujinEntity, written from the mod's calls.
package stepsword.mahoutsukai.entity.mahoujin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The Spatial Disorientation staff's circle over its target. */
public class SpatialDisorientationMahoujinEntity extends CircleEntity {
    public static final EntityType<SpatialDisorientationMahoujinEntity> TYPE = type("spatial_disorientation_mahoujin", 1.0F, 0.1F);

    public SpatialDisorientationMahoujinEntity(Level level, Player caster, float r, float g, float b, float a) {
        super(TYPE, level, caster, r, g, b, a);
    }
}
