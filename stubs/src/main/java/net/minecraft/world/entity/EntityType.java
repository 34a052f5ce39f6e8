// Stand-in for Minecraft 1.20.1: EntityType, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Entity kinds by id. The stand-in knows a handful of vanilla kinds (the ones the mod names, and
 * common mobs to summon or store as shadows), each with its size and base health / attack.
 */
public class EntityType<T extends Entity> {
    /**
     * Keeps a fixed table of entity kinds, each with a size, a base health and attack, and the
     * factory that create() calls. Only kinds registered here or through standinRegister exist, so
     * byString gives an empty result for other vanilla ids such as "horse".
     */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable T m_20721_(EntityType<T> type, Level level);
    }

    private static final Map<ResourceLocation, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<LightningBolt> f_20465_ =
            register("lightning_bolt", LightningBolt::new, 0.0F, 0.0F, 0, 0);
    public static final EntityType<ItemEntity> STANDIN_ITEM =
            register("item", ItemEntity::new, 0.25F, 0.25F, 0, 0);
    public static final EntityType<PrimedTnt> STANDIN_TNT =
            register("tnt", PrimedTnt::new, 0.98F, 0.98F, 0, 0);
    public static final EntityType<ExperienceOrb> STANDIN_EXPERIENCE_ORB =
            register("experience_orb", ExperienceOrb::new, 0.5F, 0.5F, 0, 0);
    /** The player kind; players are made by the server, never by create(). */
    public static final EntityType<Player> STANDIN_PLAYER = EntityType.<Player>register("player", null, 0.6F, 1.8F, 20, 1);
    public static final EntityType<Creeper> STANDIN_CREEPER = register("creeper", Creeper::new, 0.6F, 1.7F, 20, 0);
    public static final EntityType<EnderDragon> STANDIN_ENDER_DRAGON =
            register("ender_dragon", EnderDragon::new, 16.0F, 8.0F, 200, 10);

    static {
        // These kinds are built as plain Monster or Mob objects, unlike Minecraft, which creates
        // each as its own class (a zombie as a Zombie), so no kind-specific behavior runs.
        monster("zombie", 0.6F, 1.95F, 20, 3);
        monster("husk", 0.6F, 1.95F, 20, 3);
        monster("skeleton", 0.6F, 1.99F, 20, 2);
        monster("spider", 1.4F, 0.9F, 16, 2);
        monster("enderman", 0.6F, 2.9F, 40, 7);
        monster("blaze", 0.6F, 1.8F, 20, 6);
        monster("witch", 0.6F, 1.95F, 26, 2);
        mob("iron_golem", 1.4F, 2.7F, 100, 15);
        mob("wolf", 0.6F, 0.85F, 8, 4);
        mob("pig", 0.9F, 0.9F, 10, 0);
        mob("cow", 0.9F, 1.4F, 10, 0);
        mob("sheep", 0.9F, 1.3F, 8, 0);
        mob("chicken", 0.4F, 0.7F, 4, 0);
        mob("villager", 0.6F, 1.95F, 20, 0);
        monster("wither_skeleton", 0.7F, 2.4F, 20, 4);
        monster("warden", 0.9F, 2.9F, 500, 30);
        monster("wither", 0.9F, 3.5F, 300, 8);
    }

    private final ResourceLocation id;
    @Nullable private final EntityFactory<T> factory;
    private final float width, height;
    private final double baseHealth, baseAttack;

    public EntityType(ResourceLocation id, @Nullable EntityFactory<T> factory, float width, float height,
                      double baseHealth, double baseAttack) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.baseHealth = baseHealth;
        this.baseAttack = baseAttack;
    }

    private static <T extends Entity> EntityType<T> register(String path, @Nullable EntityFactory<T> factory,
                                                             float w, float h, double health, double attack) {
        return standinRegister(new EntityType<>(new ResourceLocation("minecraft", path), factory, w, h, health, attack));
    }

    private static void monster(String path, float w, float h, double health, double attack) {
        register(path, Monster::new, w, h, health, attack);
    }

    private static void mob(String path, float w, float h, double health, double attack) {
        register(path, Mob::new, w, h, health, attack);
    }

    /** Adds a kind to the table (used here and by registries that add modded kinds). */
    public static <T extends Entity> EntityType<T> standinRegister(EntityType<T> type) {
        BY_ID.put(type.id, type);
        ForgeRegistries.ENTITY_TYPES.register(type.id, type);
        return type;
    }

    public static Map<ResourceLocation, EntityType<?>> standinAll() { return Collections.unmodifiableMap(BY_ID); }

    public static Collection<EntityType<?>> standinValues() { return BY_ID.values(); }

    public ResourceLocation standinId() { return id; }

    public float standinWidth() { return width; }

    public float standinHeight() { return height; }

    /**
     * Eye height is always 85% of the height here; Minecraft sets some kinds apart, such as the
     * player's 1.62 against the 1.53 this gives.
     */
    public float standinEyeHeight() { return height * 0.85F; }

    public double standinBaseHealth() { return baseHealth; }

    public double standinBaseAttack() { return baseAttack; }

    /** byString: the kind for an id such as "minecraft:zombie" or "zombie". */
    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? Optional.empty() : Optional.ofNullable(ForgeRegistries.ENTITY_TYPES.getValue(key));
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return type.id; }

    /** create: a new entity of this kind in the level, not yet added to it. */
    @Nullable public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public String m_20675_() { return "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'); }

    public Component m_20676_() { return Component.m_237115_(m_20675_()); }

    @Override
    public String toString() { return id.toString(); }
}
