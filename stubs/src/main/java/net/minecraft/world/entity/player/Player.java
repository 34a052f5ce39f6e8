// Stand-in for Minecraft 1.20.1: Player, written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    /** experienceLevel */
    public int f_36078_;
    /** totalExperience */
    public int f_36079_;
    /** experienceProgress (0..1 toward the next level) */
    public float f_36080_;
    @Nullable private Component displayname;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.STANDIN_PLAYER, level);
        this.gameProfile = gameProfile;
        // Unlike Minecraft, which makes an offline UUID from the name when the profile has no id,
        // this takes the profile's id as it stands.
        this.uuid = gameProfile.getId();
        standinAddAttribute(Attributes.f_22281_, 1.0D);
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public GameProfile m_36316_() { return gameProfile; }

    public Inventory m_150109_() { return inventory; }

    public PlayerEnderChestContainer m_36327_() { return enderChestInventory; }

    public Abilities m_150110_() { return abilities; }

    public boolean m_7500_() { return abilities.instabuild; }

    public boolean m_5833_() { return false; }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Unlike Minecraft, the game rules for drowning, fall, fire and freeze damage are not
        // checked here.
        return super.m_6673_(source) || (abilities.invulnerable && !"outOfWorld".equals(source.m_19385_())
                && !"genericKill".equals(source.m_19385_()));
    }

    // ---- names ----------------------------------------------------------------------------

    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    @Override public String m_6302_() { return gameProfile.getName(); }

    /** getDisplayName: the name chosen by Forge's PlayerEvent.NameFormat, worked out once and kept. */
    @Override
    public Component m_5446_() {
        if (displayname == null) refreshDisplayName();
        // Unlike Minecraft, no team formatting or hover text is added to the name.
        return displayname;
    }

    /** Forge: asks PlayerEvent.NameFormat again for the display name. */
    public void refreshDisplayName() {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(this, m_7755_());
        MinecraftForge.EVENT_BUS.post(event);
        displayname = event.getDisplayname();
    }

    // ---- messages and menus ---------------------------------------------------------------

    /** displayClientMessage: chat, or the action bar when overlay is true. Nothing on a bare player. */
    public void m_5661_(Component message, boolean overlay) {}

    /** sendSystemMessage */
    @Override
    public void m_213846_(Component message) {}

    @Override
    protected SoundSource standinSoundSource() { return SoundSource.PLAYERS; }

    /** openMenu: nothing opens on a bare player. */
    public OptionalInt m_5893_(@Nullable MenuProvider provider) { return OptionalInt.empty(); }

    // ---- experience -----------------------------------------------------------------------

    /** getXpNeededForNextLevel */
    public int m_36323_() {
        if (f_36078_ >= 30) return 112 + (f_36078_ - 30) * 9;
        return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    /** giveExperiencePoints: posts PlayerXpEvent.XpChange, then fills the bar and levels up. */
    public void m_6756_(int amount) {
        PlayerXpEvent.XpChange event = new PlayerXpEvent.XpChange(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        // Unlike Minecraft, the amount is not added to the player's score.
        f_36080_ += (float) amount / (float) m_36323_();
        f_36079_ = Math.max(0, Math.min(Integer.MAX_VALUE, f_36079_ + amount));
        while (f_36080_ < 0.0F) {
            float points = f_36080_ * m_36323_();
            if (f_36078_ > 0) {
                m_6749_(-1);
                f_36080_ = 1.0F + points / m_36323_();
            } else {
                m_6749_(-1);
                f_36080_ = 0.0F;
            }
        }
        while (f_36080_ >= 1.0F) {
            f_36080_ = (f_36080_ - 1.0F) * m_36323_();
            m_6749_(1);
            f_36080_ /= m_36323_();
        }
    }

    /** giveExperienceLevels: adds levels (may be negative); below 0 everything resets to 0. */
    public void m_6749_(int levels) {
        // Unlike Forge's Player, no PlayerXpEvent.LevelChange is posted and no level-up sound
        // plays.
        f_36078_ += levels;
        if (f_36078_ < 0) {
            f_36078_ = 0;
            f_36080_ = 0.0F;
            f_36079_ = 0;
        }
    }

    // ---- equipment from the inventory -----------------------------------------------------

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            case FEET -> inventory.f_35975_.get(0);
            case LEGS -> inventory.f_35975_.get(1);
            case CHEST -> inventory.f_35975_.get(2);
            case HEAD -> inventory.f_35975_.get(3);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            case FEET -> inventory.f_35975_.set(0, stack);
            case LEGS -> inventory.f_35975_.set(1, stack);
            case CHEST -> inventory.f_35975_.set(2, stack);
            case HEAD -> inventory.f_35975_.set(3, stack);
        }
    }

    // ---- combat ---------------------------------------------------------------------------

    /** attack: a melee hit for the attack damage attribute; the held item hears of a landed hit. */
    public void m_5706_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        // Unlike Minecraft, this is a flat attribute hit, with no AttackEntityEvent, cooldown
        // scaling, enchantment bonus, critical hit, knockback or sweep.
        if (target.m_6469_(new DamageSource("player", this, this), damage)) {
            m_21335_(target);
            if (target instanceof LivingEntity living) m_21205_().m_41720_().m_7579_(m_21205_(), living, this);
        }
    }

    /** canHarmPlayer: no teams exist here, so players may always hurt each other. */
    public boolean m_7099_(Player other) { return true; }

    // ---- tick -----------------------------------------------------------------------------

    /** tick: PlayerTickEvent START, the living tick, pick-ups on the server, PlayerTickEvent END. */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        if (m_9236_() != null && !m_9236_().m_5776_() && m_6084_()) {
            // Unlike Minecraft, which touches every nearby entity but only one random orb per
            // tick, this touches just item entities and every orb.
            for (Entity e : m_9236_().m_45933_(this, m_20191_().m_82377_(1.0D, 0.5D, 1.0D))) {
                if (e instanceof ItemEntity item) item.m_6123_(this);
                else if (e instanceof ExperienceOrb orb) orb.m_6123_(this);
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
}
