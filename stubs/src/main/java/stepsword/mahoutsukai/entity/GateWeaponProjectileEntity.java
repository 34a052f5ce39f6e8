// Stand-in for Mahou Tsukai: GateWeaponProjectileEntity, written from the mod's calls.
package stepsword.mahoutsukai.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A weapon shot out of a golden gate: flies by its motion and hurts the first thing it hits. */
public class GateWeaponProjectileEntity extends MahouEntity {
    public static final EntityType<GateWeaponProjectileEntity> TYPE = type("gate_weapon_projectile", 0.5F, 0.5F);

    private final ItemStack weapon;
    public float damage = 6.0F;

    public GateWeaponProjectileEntity(Level level, Player caster, ItemStack weapon) {
        super(TYPE, level, caster);
        this.weapon = weapon;
        this.life = 200;
        this.color = new float[]{1.0F, 0.85F, 0.2F, 1.0F, 1.0F, 0.85F, 0.2F};
    }

    public ItemStack getWeapon() {
        return weapon;
    }

    public void setColor(float r, float g, float b, float a, float r2, float g2, float b2) {
        setColorArray(r, g, b, a, r2, g2, b2);
    }

    public float[] getTColor() {
        return color;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_6084_() || m_9236_().m_5776_()) return;
        LivingEntity hit = findHit(0.2D);
        if (hit != null) {
            hit.m_6469_(m_269291_().m_269036_(this, caster), damage);
            m_146870_();
        }
    }
}
