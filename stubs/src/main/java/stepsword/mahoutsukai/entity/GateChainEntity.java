// Stand-in for Mahou Tsukai: GateChainEntity, written from the mod's calls.
package stepsword.mahoutsukai.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A chain from a gate that binds the first living thing it reaches: it holds it in place while it lives. */
public class GateChainEntity extends MahouEntity {
    public static final EntityType<GateChainEntity> TYPE = type("gate_chain", 0.5F, 0.5F);

    private LivingEntity bound;

    public GateChainEntity(Level level, Player caster) {
        super(TYPE, level, caster);
        this.life = 100;
    }

    public void setColor(float r, float g, float b, float a) {
        setColorArray(r, g, b, a);
    }

    public float[] getColor() {
        return color.clone();
    }

    public LivingEntity getBound() {
        return bound;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_6084_() || m_9236_().m_5776_()) return;
        if (bound == null) {
            bound = findHit(0.3D);
            if (bound != null) m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        } else if (bound.m_6084_()) {
            bound.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        }
    }
}
