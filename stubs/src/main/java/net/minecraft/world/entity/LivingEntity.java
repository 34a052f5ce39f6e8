// Stand-in for Minecraft 1.20.1: LivingEntity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Keeps health, effects, equipment, item use and combat in plain fields and maps, with no synched
 * entity data, armor, absorption or loot as Minecraft's LivingEntity has.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    /** deathTime: ticks since death; a dead mob is removed after 20. */
    public int f_20919_;
    /** lastHurt: the damage of the hit that started the current hurt cooldown. */
    protected float f_20898_;
    @Nullable private LivingEntity lastHurtByMob;
    @Nullable private LivingEntity lastHurtMob;
    protected ItemStack useItem = ItemStack.f_41583_;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedHand;
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20913_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes.put(Attributes.f_22276_, new AttributeInstance(Attributes.f_22276_));
        if (type != null && type.standinBaseHealth() > 0) m_21051_(Attributes.f_22276_).m_22100_(type.standinBaseHealth());
        health = m_21233_();
    }

    /** Adds an attribute this kind of entity has (attack damage for mobs and players). */
    protected AttributeInstance standinAddAttribute(Attribute attribute, double base) {
        AttributeInstance inst = attributes.computeIfAbsent(attribute, AttributeInstance::new);
        inst.m_22100_(base);
        return inst;
    }

    // ---- attributes and health ------------------------------------------------------------

    /** getAttribute: null when the entity lacks it. */
    @Nullable public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    public double m_21133_(Attribute attribute) {
        AttributeInstance inst = attributes.get(attribute);
        return inst == null ? 0.0D : inst.m_22135_();
    }

    public float m_21223_() { return health; }

    public void m_21153_(float value) { health = Math.max(0.0F, Math.min(m_21233_(), value)); }

    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    public boolean m_21224_() { return health <= 0.0F; }

    /** heal: posts LivingHealEvent; a cancelled event or a non-positive amount heals nothing. */
    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount <= 0) return;
        float h = m_21223_();
        if (h > 0.0F) m_21153_(h + amount);
    }

    // ---- effects --------------------------------------------------------------------------

    /** addEffect: adds, or merges with the instance already there. */
    public boolean m_7292_(MobEffectInstance instance) { return m_147207_(instance, null); }

    /**
     * Skips the canBeAffected check and posts no MobEffectEvent, both of which Minecraft's
     * addEffect does.
     */
    public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) {
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            return true;
        }
        return old.m_19558_(instance);
    }

    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }

    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    public boolean m_21195_(MobEffect effect) { return activeEffects.remove(effect) != null; }

    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }

    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; }

    /**
     * Clears every effect at once; Forge's version posts MobEffectEvent.Remove for each effect and
     * keeps those whose event is cancelled.
     */
    public boolean m_21219_() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    /** Counts each effect down and drops the ones that ran out. */
    protected void m_21217_() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().m_19552_(this, null)) it.remove();
        }
    }

    // ---- equipment ------------------------------------------------------------------------

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }

    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }

    /** getArmorSlots: feet, legs, chest, head. */
    @Override
    public Iterable<ItemStack> m_20158_() {
        List<ItemStack> armor = new ArrayList<>();
        for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST,
                EquipmentSlot.HEAD }) {
            armor.add(m_6844_(slot));
        }
        return armor;
    }

    /** swing(hand): starts the arm swing. */
    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }

    public void m_21011_(InteractionHand hand, boolean sendToSwingingEntity) {
        f_20911_ = true;
        f_20913_ = 0;
        f_20912_ = hand;
    }

    // ---- item use -------------------------------------------------------------------------

    /** startUsingItem: posts LivingEntityUseItemEvent.Start and starts the countdown. */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
        if (MinecraftForge.EVENT_BUS.post(event) || event.getDuration() <= 0) return;
        useItem = stack;
        useItemRemaining = event.getDuration();
        usedHand = hand;
    }

    public boolean m_6117_() { return !useItem.m_41619_(); }

    public ItemStack m_21211_() { return useItem; }

    public InteractionHand m_7655_() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }

    /** releaseUsingItem: posts LivingEntityUseItemEvent.Stop, then lets the item react to the release. */
    public void m_21253_() {
        if (m_6117_()) {
            ItemStack stack = useItem;
            int remaining = useItemRemaining;
            if (!MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(this, stack, remaining))) {
                stack.m_41720_().m_5551_(stack, m_9236_(), this, remaining);
            }
        }
        m_5810_();
    }

    /** stopUsingItem */
    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
        usedHand = null;
    }

    protected void standinTickUse() {
        if (!m_6117_()) return;
        if (!ItemStack.m_41728_(m_21120_(m_7655_()), useItem) && m_21120_(m_7655_()) != useItem) {
            m_5810_();
            return;
        }
        LivingEntityUseItemEvent.Tick tick = new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining);
        if (MinecraftForge.EVENT_BUS.post(tick)) {
            m_5810_();
            return;
        }
        useItemRemaining = tick.getDuration();
        if (useItemRemaining > 0) useItem.m_41720_().m_5929_(m_9236_(), this, useItem, useItemRemaining);
        if (--useItemRemaining <= 0) {
            ItemStack stack = useItem;
            InteractionHand hand = m_7655_();
            ItemStack result = stack.m_41720_().m_5922_(stack, m_9236_(), this);
            LivingEntityUseItemEvent.Finish finish = new LivingEntityUseItemEvent.Finish(this, stack, 0, result);
            MinecraftForge.EVENT_BUS.post(finish);
            m_5810_();
            if (finish.getResultStack() != stack) m_21008_(hand, finish.getResultStack());
        }
    }

    // ---- combat ---------------------------------------------------------------------------

    @Nullable public LivingEntity m_21188_() { return lastHurtByMob; }

    public void m_6703_(@Nullable LivingEntity mob) { lastHurtByMob = mob; }

    @Nullable public LivingEntity m_21214_() { return lastHurtMob; }

    public void m_21335_(@Nullable Entity target) {
        if (target instanceof LivingEntity living) lastHurtMob = living;
    }

    /** canAttack: creative players and dead entities are not valid targets. */
    public boolean m_6779_(LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;
        return !(target instanceof Player p && (p.m_7500_() || p.m_5833_()));
    }

    /** Whether this entity ignores the source entirely (creative players, invulnerable entities). */
    public boolean m_6673_(DamageSource source) { return m_20147_(); }

    /**
     * hurt: LivingAttackEvent (cancel = no hit), the hurt cooldown, LivingHurtEvent (amount may
     * change, cancel = no hit), LivingDamageEvent (last change), health, then death at 0.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Invulnerability here ignores the source, so even damage that bypasses invulnerability in
        // Minecraft is refused, and there is no client-side check.
        if (m_6673_(source) || m_213877_() || dead || health <= 0.0F) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (amount < 0) amount = 0;
        boolean fullHit = true;
        if (f_19802_ > 10) {
            if (amount <= f_20898_) return false;
            float extra = amount - f_20898_;
            f_20898_ = amount;
            amount = extra;
            fullHit = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
        }
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        amount = hurt.getAmount();
        // The amount reaches health unchanged: no armor, enchantment, resistance or absorption
        // reduction runs between the hurt and damage events as it does in Minecraft.
        if (amount > 0) {
            LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
            if (!MinecraftForge.EVENT_BUS.post(damage)) {
                amount = damage.getAmount();
                if (amount > 0) m_21153_(m_21223_() - amount);
            }
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) {
            m_6703_(living);
            living.m_21335_(this);
        }
        if (fullHit) {
            f_19812_ = true;
            Entity direct = source.m_7640_();
            if (direct != null && direct != this) {
                m_147240_(0.4D, direct.m_20185_() - m_20185_(), direct.m_20189_() - m_20189_());
            }
        }
        // No totem check runs, and LivingDeathEvent is posted only here; m_6667_ called directly
        // posts nothing, while Minecraft's die posts the event itself and also drops loot.
        if (m_21223_() <= 0.0F) {
            if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return true;
            m_6667_(source);
        }
        return true;
    }

    /** die */
    public void m_6667_(DamageSource source) {
        if (dead) return;
        dead = true;
        if (health > 0.0F) health = 0.0F;
    }

    public boolean standinIsDead() { return dead; }

    /** knockback: pushes away from the given direction (x, z point from the target to the attacker). */
    public void m_147240_(double strength, double x, double z) {
        // Posts no LivingKnockBackEvent and ignores knockback resistance, both of which Minecraft
        // applies before the push.
        if (strength <= 0.0D) return;
        f_19864_ = true;
        Vec3 motion = m_20184_();
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-5D) return;
        double kx = x / len * strength, kz = z / len * strength;
        m_20334_(motion.f_82479_ / 2.0D - kx, onGround ? Math.min(0.4D, motion.f_82480_ / 2.0D + strength)
                : motion.f_82480_, motion.f_82481_ / 2.0D - kz);
    }

    @Override
    protected double standinGravity() { return 0.08D; }

    @Override
    protected void standinLand(float fallDistance) {
        // Posts no LivingFallEvent and ignores jump boost, which Minecraft subtracts before
        // rounding up.
        int damage = (int) Math.ceil(fallDistance - 3.0F);
        if (damage > 0) m_6469_(new DamageSource("fall"), damage);
    }

    // ---- tick -----------------------------------------------------------------------------

    /** tick: posts LivingTickEvent (cancel skips the tick), then moves, counts effects and item use. */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        // Swing length is fixed at 6 ticks; Minecraft shortens or lengthens it with haste and
        // mining fatigue.
        if (f_20911_ && ++f_20913_ >= 6) {
            f_20911_ = false;
            f_20913_ = 0;
        }
        m_21217_();
        standinTickUse();
        if (dead || health <= 0.0F) m_6153_();
    }

    /** tickDeath: counts to 20 after death, then removes the entity. */
    protected void m_6153_() {
        // Removes the entity without broadcasting the death-particle entity event Minecraft sends
        // first.
        if (++f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }
}
