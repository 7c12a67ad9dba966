// Stand-in for Minecraft's MobEffectInstance (with the data Tensura mixes into it).
package net.minecraft.world.effect;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.EffectCure;

public class MobEffectInstance implements TensuraMobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;
    private MobEffectInstance hiddenEffect;
    /**
     * Starts empty, whereas NeoForge fills it from the effect's default cures.
     */
    private final Set<EffectCure> cures = new HashSet<>();
    private float blendFactor;
    private ManasSkillInstance sourceAbility;
    private Entity source;
    private CompoundTag tag;
    private boolean override;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true, null);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon, MobEffectInstance hiddenEffect) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        this.hiddenEffect = hiddenEffect;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public Set<EffectCure> getCures() { return cures; }
    public void copyBlendState(MobEffectInstance other) { blendFactor = other.blendFactor; }

    /** Merges a newly applied instance of the same effect: a higher level wins, then a longer duration. */
    public boolean update(MobEffectInstance other) {
        // Unlike vanilla, never keeps the weaker or shorter instance as a hidden effect to resume
        // later, and never adopts the newcomer's ambient, visible or icon flags.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.isInfiniteDuration() || !isInfiniteDuration() && other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        return changed;
    }

    /** One tick passes; false once the effect has run out. */
    public boolean tick() {
        // Only counts down, whereas vanilla's tick also applies the effect to its entity, such as
        // poison damage.
        if (!isInfiniteDuration() && duration > 0) duration--;
        if (hiddenEffect != null && hiddenEffect.tick() && duration == 0) {
            MobEffectInstance hidden = hiddenEffect;
            duration = hidden.duration;
            amplifier = hidden.amplifier;
            hiddenEffect = hidden.hiddenEffect;
        }
        return isInfiniteDuration() || duration > 0;
    }

    @Override public boolean tensura$hasAbility() { return sourceAbility != null; }
    @Override public ManasSkillInstance tensura$getSourceAbility() { return sourceAbility; }
    @Override public void tensura$setSourceAbility(ManasSkillInstance ability) { sourceAbility = ability; }
    @Override public boolean tensura$hasSource() { return source != null; }
    @Override public Entity tensura$getSource() { return source; }
    @Override public void tensura$setSource(Entity entity) { source = entity; }
    @Override public boolean tensura$hasTag() { return tag != null; }
    @Override public CompoundTag tensura$getTag() { return tag; }
    @Override public void tensura$setTag(CompoundTag value) { tag = value; }
    @Override public boolean tensura$shouldOverride() { return override; }
    @Override public void tensura$setOverride(boolean value) { override = value; }

    @Override public String toString() { return effect + " x" + (amplifier + 1) + ", " + duration; }
}
