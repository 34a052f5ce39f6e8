// Stand-in for Minecraft 1.20.1: Entity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }
    }

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected Level level;
    private double x, y, z;
    /** Position at the start of the current tick (xo, yo, zo). */
    public double f_19854_, f_19855_, f_19856_;
    /** Last-tick position kept for render interpolation (xOld ...). */
    public double f_19790_, f_19791_, f_19792_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    public float f_19859_, f_19860_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    protected boolean onGround;
    /** tickCount */
    public int f_19797_;
    /** fallDistance */
    public float f_19789_;
    /** invulnerableTime (hurt cooldown in ticks) */
    public int f_19802_;
    /** hurtMarked: motion was changed by a hit and must be sent to the client. */
    public boolean f_19812_;
    /** hasImpulse: motion was changed from outside the entity's own movement. */
    public boolean f_19864_;
    /** noPhysics: moves straight by its motion, no gravity or collisions. */
    public boolean f_19794_;
    private boolean noGravity;
    private int remainingFireTicks;
    private boolean glowingTag;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean invulnerable;
    @Nullable private Entity vehicle;
    @Nullable private RemovalReason removalReason;
    private CompoundTag persistentData;
    protected final RandomSource random = RandomSource.m_216335_(java.util.concurrent.ThreadLocalRandom.current().nextLong());

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        m_6034_(0.0D, 0.0D, 0.0D);
    }

    // ---- identity -------------------------------------------------------------------------

    public int m_19879_() { return id; }

    public void m_20234_(int id) { this.id = id; }

    public UUID m_20148_() { return uuid; }

    public String m_20149_() { return uuid.toString(); }

    public EntityType<?> m_6095_() { return type; }

    public Level m_9236_() { return level; }

    /** Moves the entity to another level object (dimension change); the level lists are the caller's job. */
    public void standinSetLevel(Level level) { this.level = level; }

    @Nullable public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    public DamageSources m_269291_() { return level.m_269111_(); }

    public RandomSource m_217043_() { return random; }

    /** Forge: data kept on the entity for mods. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Component m_7755_() {
        return type == null ? Component.m_237113_(getClass().getSimpleName()) : type.m_20676_();
    }

    public Component m_5446_() { return m_7755_(); }

    /** load: reads the saved data that /summon hands over; here only what each type's readAdditionalSaveData keeps. */
    public void m_20258_(CompoundTag tag) { m_7378_(tag); }

    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) {}

    public String m_6302_() { return m_20149_(); }

    public boolean m_20310_(int level) { return false; }

    /** sendSystemMessage: plain entities show nothing. */
    public void m_213846_(Component message) {}

    /** playSound: heard by everyone near the entity. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (level != null) level.m_6263_(null, x, y, z, sound, standinSoundSource(), volume, pitch);
    }

    protected SoundSource standinSoundSource() { return SoundSource.NEUTRAL; }

    // ---- position and motion --------------------------------------------------------------

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double hw = m_20205_() / 2.0D;
        bb = new AABB(x - hw, y, z - hw, x + hw, y + m_20206_(), z + hw);
    }

    /** moveTo(Vec3): places the entity and resets the old position. */
    public void m_20219_(Vec3 pos) { m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yRot, xRot); }

    /** moveTo(x, y, z, yRot, xRot) */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    /** teleportTo(x, y, z) */
    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public Vec3 m_20184_() { return deltaMovement; }

    public void m_20256_(Vec3 motion) { deltaMovement = motion; }

    public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    /** push: adds to the motion. */
    public void m_5997_(double x, double y, double z) {
        deltaMovement = deltaMovement.m_82520_(x, y, z);
        f_19864_ = true;
    }

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public void m_146922_(float yRot) { this.yRot = yRot; }

    public void m_146926_(float xRot) { this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }

    /** Look direction for the given angles in degrees. */
    protected static Vec3 viewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        double cy = Math.cos(yaw), sy = Math.sin(yaw), cp = Math.cos(pitch), sp = Math.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    /** getViewVector(partialTick) */
    public Vec3 m_20252_(float partialTick) {
        float xr = partialTick == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partialTick;
        float yr = partialTick == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partialTick;
        return viewVector(xr, yr);
    }

    /** getLookAngle */
    public Vec3 m_20154_() { return viewVector(xRot, yRot); }

    public float m_20192_() { return type == null ? 1.62F : type.standinEyeHeight(); }

    public double m_20188_() { return y + m_20192_(); }

    /** getEyePosition() */
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }

    /** getEyePosition(partialTick) */
    public Vec3 m_20299_(float partialTick) {
        double px = f_19854_ + (x - f_19854_) * partialTick;
        double py = f_19855_ + (y - f_19855_) * partialTick + m_20192_();
        double pz = f_19856_ + (z - f_19856_) * partialTick;
        return new Vec3(px, py, pz);
    }

    public AABB m_20191_() { return bb; }

    public float m_20205_() { return type == null ? 0.6F : type.standinWidth(); }

    public float m_20206_() { return type == null ? 1.8F : type.standinHeight(); }

    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) { return m_20238_(other.m_20182_()); }

    public boolean m_20096_() { return onGround; }

    /** resetFallDistance */
    public void m_183634_() { f_19789_ = 0.0F; }

    /** pick: ray from the eyes along the view for the distance; blocks only. */
    public HitResult m_19907_(double distance, float partialTick, boolean includeFluids) {
        Vec3 from = m_20299_(partialTick);
        Vec3 to = from.m_82549_(m_20252_(partialTick).m_82490_(distance));
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                includeFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- flags ----------------------------------------------------------------------------

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    /** setSecondsOnFire */
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }

    /** Sets the glowing flag kept on the entity. */
    public void m_146915_(boolean glowing) { glowingTag = glowing; }

    public boolean m_6144_() { return shiftKeyDown; }

    public void m_20260_(boolean down) { shiftKeyDown = down; }

    /** isCrouching: here the same as holding sneak. */
    public boolean m_6047_() { return shiftKeyDown; }

    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }

    public boolean m_20147_() { return invulnerable; }

    /** Whether the entity may be moved to another dimension (false for bosses). */
    public boolean m_6072_() { return true; }

    public boolean m_7306_(Entity other) { return this == other; }

    /** isAlliedTo: no teams exist in this stand-in, so only the same entity counts. */
    public boolean m_7307_(Entity other) { return false; }

    public void standinStartRiding(@Nullable Entity vehicle) { this.vehicle = vehicle; }

    /** stopRiding */
    public void m_8127_() { vehicle = null; }

    public Iterable<ItemStack> m_20158_() { return Collections.emptyList(); }

    // ---- life -----------------------------------------------------------------------------

    public boolean m_6084_() { return removalReason == null; }

    public boolean m_213877_() { return removalReason != null; }

    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    /** discard */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    /** kill */
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    /** Forge: called when the entity is taken out of a level for good; clears removal for a revived player copy. */
    public void standinUnsetRemoved() { removalReason = null; }

    /** Forge: whether the entity is in its level's entity list now. */
    public boolean isAddedToWorld() { return level != null && !m_213877_() && level.m_6815_(id) == this; }

    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    // ---- tick -----------------------------------------------------------------------------

    /** tick */
    public void m_8119_() {
        m_6075_();
    }

    /** baseTick: remembers the old position, counts the tick, moves by the motion. */
    public void m_6075_() {
        f_19790_ = f_19854_ = x;
        f_19791_ = f_19855_ = y;
        f_19792_ = f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (f_19802_ > 0) f_19802_--;
        standinMove();
    }

    protected double standinGravity() { return 0.04D; }

    private boolean solidAt(double px, double py, double pz) {
        if (level == null) return false;
        BlockPos pos = BlockPos.m_274561_(px, py, pz);
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    /** Moves by the motion with gravity, drag, and ground and wall checks against full blocks. */
    protected void standinMove() {
        Vec3 m = deltaMovement;
        if (f_19794_) {
            m_6034_(x + m.f_82479_, y + m.f_82480_, z + m.f_82481_);
            return;
        }
        double nx = x + m.f_82479_, ny = y + m.f_82480_, nz = z + m.f_82481_;
        double mx = m.f_82479_, my = m.f_82480_, mz = m.f_82481_;
        if ((mx != 0 || mz != 0) && solidAt(nx, y + 0.01D, nz) && !solidAt(x, y + 0.01D, z)) {
            nx = x;
            nz = z;
            mx = 0;
            mz = 0;
        }
        boolean landed = false;
        if (my <= 0) {
            for (int by = (int) Math.floor(y - 1.0E-3D); by >= (int) Math.floor(ny); by--) {
                if (solidAt(nx, by + 0.5D, nz)) {
                    if (by + 1.0D <= y + 1.0E-3D && by + 1.0D >= ny) {
                        ny = by + 1.0D;
                        my = 0;
                        landed = true;
                    }
                    break;
                }
            }
        } else if (my > 0 && solidAt(nx, ny + m_20206_(), nz) && !solidAt(x, y + m_20206_(), z)) {
            ny = y;
            my = 0;
        }
        double dy = ny - y;
        m_6034_(nx, ny, nz);
        if (landed) {
            if (!onGround || f_19789_ > 0) standinLand(f_19789_);
            f_19789_ = 0.0F;
        } else if (dy < 0) {
            f_19789_ -= (float) dy;
        }
        onGround = landed || (my == 0 && solidAt(x, y - 1.0E-3D, z) && Math.abs(y - Math.floor(y)) < 1.0E-3D);
        if (!noGravity && !onGround) my -= standinGravity();
        double friction = onGround ? 0.546D : 0.91D;
        deltaMovement = new Vec3(mx * friction, my * 0.98D, mz * friction);
        if (Math.abs(deltaMovement.f_82479_) < 0.003D && Math.abs(deltaMovement.f_82481_) < 0.003D
                && Math.abs(deltaMovement.f_82480_) < 0.003D && onGround) {
            deltaMovement = Vec3.f_82478_;
        }
    }

    /** Called when the entity lands after falling the given distance. */
    protected void standinLand(float fallDistance) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + String.format("%.2f", x)
                + ", y=" + String.format("%.2f", y) + ", z=" + String.format("%.2f", z) + "]";
    }
}
