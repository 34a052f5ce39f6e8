// Stand-in for Minecraft 1.20.1: MobEffectInstance, written from the mod's calls.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

/**
 * Holds one active effect's duration, amplifier and flags, and keeps weaker but longer instances
 * chained under it so they return when it ends. Ticking here only counts durations down and
 * ignores the entity, so unlike Minecraft no per-tick effect action (such as regeneration's
 * healing) runs. compareTo orders by amplifier alone, highest first, where Minecraft compares the
 * ambient flag, duration and effect color instead.
 */
public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    /** A weaker but longer instance kept under a stronger one; it comes back when the stronger ends. */
    private MobEffectInstance hiddenEffect;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }

    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this.effect = other.effect;
        copy(other);
    }

    private void copy(MobEffectInstance other) {
        duration = other.duration;
        amplifier = other.amplifier;
        ambient = other.ambient;
        visible = other.visible;
        showIcon = other.showIcon;
        hiddenEffect = other.hiddenEffect;
    }

    public MobEffect m_19544_() { return effect; }

    public int m_19557_() { return duration; }

    public int m_19564_() { return amplifier; }

    public boolean m_267577_() { return duration == INFINITE_DURATION; }

    private boolean longerThan(MobEffectInstance other) {
        return m_267577_() ? !other.m_267577_() : !other.m_267577_() && duration > other.duration;
    }

    /** update: merges a newly added instance of the same effect; true when anything changed. */
    public boolean m_19558_(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            if (longerThan(other)) {
                MobEffectInstance old = hiddenEffect;
                hiddenEffect = new MobEffectInstance(this);
                hiddenEffect.hiddenEffect = old;
            }
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.longerThan(this)) {
            if (other.amplifier == amplifier) {
                duration = other.duration;
                changed = true;
            } else if (hiddenEffect == null) {
                hiddenEffect = new MobEffectInstance(other);
            } else {
                hiddenEffect.m_19558_(other);
            }
        }
        if (other.ambient != ambient && other.amplifier >= amplifier) { ambient = other.ambient; changed = true; }
        if (other.visible != visible && other.amplifier >= amplifier) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon && other.amplifier >= amplifier) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    /** tick: counts the duration down; false once the effect has run out. */
    public boolean m_19552_(LivingEntity entity, Runnable onHiddenRestored) {
        if (m_267577_()) return true;
        if (duration > 0) {
            duration--;
            if (hiddenEffect != null) hiddenEffect.tickDownOnly();
        }
        if (duration <= 0 && hiddenEffect != null) {
            copy(hiddenEffect);
            if (onHiddenRestored != null) onHiddenRestored.run();
        }
        return duration > 0 || m_267577_();
    }

    private void tickDownOnly() {
        if (!m_267577_() && duration > 0) duration--;
        if (hiddenEffect != null) hiddenEffect.tickDownOnly();
    }

    @Override
    public int compareTo(MobEffectInstance o) {
        return Integer.compare(o.amplifier, amplifier);
    }

    @Override
    public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + (m_267577_() ? "infinite" : duration);
    }
}
