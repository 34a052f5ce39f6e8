// Stand-in for Minecraft 1.20.1: Level (a flat world: a block map over default terrain, an entity list, time), written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * A flat world: stone below y=64 and air from y=64 up (build height -64..319), with the blocks that
 * were set kept in a map; an entity list; game time and day time.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));

    /** Stand-in only: where sounds, particles and explosions are reported, one short line each. */
    public static volatile Consumer<String> effectSink = System.out::println;

    public final RandomSource f_46441_;
    public final boolean f_46443_;
    protected long gameTime;
    protected long dayTime;
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        // Seeded from the dimension id's hash, so rolls repeat from run to run, whereas Minecraft
        // seeds a level's random unpredictably.
        this.f_46441_ = RandomSource.m_216335_(dimension.m_135782_().toString().hashCode());
    }

    // ---- identity, time, server ----

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    /**
     * Null for every level unless a subclass overrides it, while in Minecraft a server level
     * returns its server.
     */
    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    // ---- blocks ----

    public int m_141937_() {
        // Both build limits are fixed here (-64 and 320) for every dimension, while Minecraft
        // reads them from the dimension type.
        return -64;
    }

    public int m_151558_() {
        return 320;
    }

    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long key(BlockPos pos) {
        return key(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** The block a position holds before anything is set there. */
    protected BlockState terrainAt(int x, int y, int z) {
        return y >= m_141937_() && y < 64 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    private BlockState stateAt(int x, int y, int z) {
        if (y < m_141937_() || y >= m_151558_()) return Blocks.f_50016_.m_49966_();
        BlockState set = blocks.get(key(x, y, z));
        return set != null ? set : terrainAt(x, y, z);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return stateAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    /** setBlock: false when outside the build height or nothing changed. Creates the block entity of an EntityBlock. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: there are no neighbour or shape updates, no onPlace or onRemove
        // calls and no client sync, as Minecraft would do.
        if (m_151570_(pos)) return false;
        BlockPos at = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        BlockState old = m_8055_(at);
        if (old == state) return false;
        long k = key(at);
        blocks.put(k, state);
        BlockEntity oldEntity = blockEntities.get(k);
        if (old.m_60734_() != state.m_60734_()) {
            if (oldEntity != null) {
                oldEntity.m_7651_();
                blockEntities.remove(k);
            }
            if (state.m_60734_() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.m_142194_(at, state);
                if (created != null) m_151523_(created);
            }
        } else if (oldEntity != null) {
            oldEntity.m_155250_(state);
        }
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    public boolean m_46961_(BlockPos pos, boolean drop) {
        return m_46953_(pos, drop, null);
    }

    /** destroyBlock: drops the block's items when asked, then sets air; false when it was air already. */
    public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        // Unlike Minecraft, no break particles or sound are sent, and the cell always becomes air
        // even where a fluid would be left.
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.m_49881_(state, this, pos, m_7702_(pos), breaker, ItemStack.f_41583_);
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** sendBlockUpdated: clients read blocks straight from here, so nothing to send. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(key(pos));
    }

    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        blockEntity.m_142339_(this);
        blockEntity.m_6339_();
        BlockEntity old = blockEntities.put(key(pos), blockEntity);
        if (old != null && old != blockEntity) old.m_7651_();
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        // Every chunk counts as loaded here, while Minecraft answers true for loaded chunks only.
        return true;
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        // Each call builds a new chunk that holds every block entity of the level, whatever the
        // chunk coordinates.
        List<BlockPos> positions = new ArrayList<>();
        for (BlockEntity be : blockEntities.values()) positions.add(be.m_58899_());
        return new LevelChunk(this, chunkX, chunkZ, positions);
    }

    /** getHeight: one above the highest block that blocks motion (solid or liquid) in the column. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The column is scanned instead of read from stored heightmaps, and every type but the
        // world-surface ones counts liquids, so ocean-floor heights stop at the water surface
        // here, unlike in Minecraft.
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            BlockState s = stateAt(x, y, z);
            boolean counts = switch (type) {
                case WORLD_SURFACE, WORLD_SURFACE_WG -> !s.m_60795_();
                default -> s.m_60804_(this, new BlockPos(x, y, z)) || s.m_60734_() instanceof LiquidBlock;
            };
            if (counts) return y + 1;
        }
        return m_141937_();
    }

    /** noCollision: no block's collision box overlaps the box (touching faces do not count). */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        // Any cell with a non-empty collision shape blocks as a full cube, and entities and the
        // world border are not checked, unlike in Minecraft.
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.floor(box.f_82292_);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!stateAt(x, y, z).m_60812_(this, pos).m_83281_() && new AABB(pos).m_82381_(box)) return false;
                }
            }
        }
        return true;
    }

    public boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }

    public boolean m_46855_(AABB box) {
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.ceil(box.f_82291_);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.ceil(box.f_82292_);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.ceil(box.f_82293_);
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    // Only LiquidBlock cells count, so a waterlogged block, which Minecraft treats
                    // as holding liquid, does not.
                    if (stateAt(x, y, z).m_60734_() instanceof LiquidBlock) return true;
                }
            }
        }
        return false;
    }

    // ---- ray ----

    /** clip: walks the ray cell by cell and stops at the first block (or fluid) the context counts. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        // A stopping block ends the ray at its cell face whatever its real shape, so a slab stops
        // it like a full block.
        Vec3 from = ctx.m_45693_(), to = ctx.m_45702_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        Direction back = nearest(-dx, -dy, -dz);
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        if (stops(ctx, x, y, z)) return new BlockHitResult(from, back, new BlockPos(x, y, z), true);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        while (true) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) {
                t = tx; x += sx; tx += tdx; face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty; y += sy; ty += tdy; face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz; z += sz; tz += tdz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0D) break;
            if (stops(ctx, x, y, z)) {
                return new BlockHitResult(from.m_165921_(to, t), face, new BlockPos(x, y, z), false);
            }
        }
        return BlockHitResult.m_82426_(to, back, BlockPos.m_274446_(to));
    }

    private boolean stops(ClipContext ctx, int x, int y, int z) {
        BlockState s = stateAt(x, y, z);
        if (s.m_60734_() instanceof LiquidBlock) {
            return switch (ctx.fluid) {
                case NONE -> false;
                case SOURCE_ONLY -> s.m_61143_(LiquidBlock.f_54688_) == 0;
                case ANY -> true;
                case WATER -> s.m_60734_() == Blocks.f_49990_;
            };
        }
        BlockPos pos = new BlockPos(x, y, z);
        return switch (ctx.block) {
            case COLLIDER, FALLDAMAGE_RESETTING -> !s.m_60812_(this, pos).m_83281_();
            case OUTLINE, VISUAL -> !s.m_60808_(this, pos).m_83281_();
        };
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- entities ----

    /** The live entities of this level (removed ones and ones now in another level are dropped). */
    protected List<Entity> liveEntities() {
        entities.removeIf(e -> e.m_213877_() || e.m_9236_() != this);
        return entities;
    }

    /** Adds the entity without posting an event (players joining, teleports). */
    protected boolean addEntityQuietly(Entity entity) {
        if (entity.m_9236_() != this) return false;
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    /** addFreshEntity: posts EntityJoinLevelEvent; a cancelled event keeps the entity out. */
    public boolean m_7967_(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        return addEntityQuietly(entity);
    }

    @Nullable
    public Entity m_6815_(int id) {
        for (Entity e : liveEntities()) {
            if (e.m_19879_() == id) return e;
        }
        return null;
    }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e instanceof Player p) out.add(p);
        }
        return out;
    }

    @Nullable
    public Player m_46003_(UUID uuid) {
        for (Player p : m_6907_()) {
            if (p.m_20148_().equals(uuid)) return p;
        }
        return null;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(liveEntities())) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }

    public List<Entity> m_45933_(@Nullable Entity except, AABB box) {
        return m_6249_(except, box, e -> true);
    }

    // ---- explosions ----

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT
    }

    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, Level.ExplosionInteraction interaction) {
        return m_254951_(source, x, y, z, radius, false, interaction);
    }

    public Explosion m_254951_(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                               Level.ExplosionInteraction interaction) {
        // Game rules are not consulted: every kind but NONE destroys blocks without decay, so MOB
        // ignores mobGriefing.
        Explosion.BlockInteraction blocksDone = interaction == Level.ExplosionInteraction.NONE
                ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY;
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, blocksDone);
        if (MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion))) return explosion;
        Vec3 centre = new Vec3(x, y, z);
        if (explosion.m_254884_()) {
            int r = (int) Math.ceil(radius);
            for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274446_(centre).m_7918_(-r, -r, -r), BlockPos.m_274446_(centre).m_7918_(r, r, r))) {
                BlockState s = m_8055_(pos);
                if (s.m_60795_() || s.m_60734_() instanceof LiquidBlock) continue;
                double dist = Vec3.m_82512_(pos).m_82554_(centre);
                // Blocks are picked by distance and by an explosion resistance under 10 instead of
                // by Minecraft's weakening rays, and they give no drops.
                if (dist <= radius && s.m_60800_(this, pos) >= 0 && s.m_60734_().m_7325_() < 10.0F) {
                    explosion.m_46081_().add(pos);
                }
            }
        }
        double reach = radius * 2.0D;
        List<Entity> affected = m_6249_(null, new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1),
                e -> e.m_20182_().m_82554_(centre) <= reach);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, affected));
        effectSink.accept(String.format(Locale.ROOT, "[explosion] %.1f at %.1f %.1f %.1f", radius, x, y, z));
        effectSink.accept(String.format(Locale.ROOT, "[sound] minecraft:entity.generic.explode at %.1f %.1f %.1f", x, y, z));
        for (Entity e : affected) {
            double ratio = e.m_20182_().m_82554_(centre) / reach;
            if (ratio > 1.0D) continue;
            double impact = 1.0D - ratio;
            // Exposure is ignored and the damage is not rounded down, so an entity at the centre
            // of a radius-4 blast (reach 8) takes 7*8+1 = 57.
            float damage = (float) ((impact * impact + impact) / 2.0D * 7.0D * reach + 1.0D);
            e.m_6469_(new DamageSource("explosion", source, explosion.m_253049_()), damage);
            Vec3 push = e.m_20182_().m_82546_(centre).m_82541_().m_82490_(impact);
            e.m_20256_(e.m_20184_().m_82549_(push));
        }
        for (BlockPos pos : explosion.m_46081_()) {
            m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        if (fire) {
            for (BlockPos pos : explosion.m_46081_()) {
                if (f_46441_.m_188503_(3) == 0 && m_8055_(pos).m_60795_() && !m_8055_(pos.m_7495_()).m_60795_()) {
                    m_46597_(pos, Blocks.f_50083_.m_49966_());
                }
            }
        }
        return explosion;
    }

    // ---- sounds and particles ----

    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }

    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        // Only prints a line to effectSink: no sound reaches any player, and except, volume and
        // pitch are ignored.
        effectSink.accept(String.format(Locale.ROOT, "[sound] %s at %.1f %.1f %.1f", sound, x, y, z));
    }
}
