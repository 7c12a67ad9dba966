// Stand-in for ManasCore's ManasSkillInstance: one learned skill of one entity (mastery, toggle, mode, cooldowns, tag).
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.impl.TickingSkill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ManasSkillInstance {
    private final ManasSkill skill;
    private SkillStorage storage;
    private double mastery;
    private boolean toggled;
    private int mode;
    /** Remaining cooldown per mode, in whole seconds; counted down once a second by SkillAPI's server tick. */
    private List<Integer> cooldowns;
    private CompoundTag tag;

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
        this.cooldowns = new ArrayList<>(Collections.nCopies(Math.max(0, skill.getModes(this)), 0));
    }

    public ManasSkill getSkill() { return skill; }
    public ResourceLocation getSkillId() { return skill.getRegistryName(); }

    public boolean hasOwningStorage() { return storage != null; }
    public SkillStorage getOwningStorage() { return storage; }
    /** Set by SkillStorage when the instance is learned, cleared when forgotten. */
    public void setOwningStorage(SkillStorage storage) { this.storage = storage; }
    private LivingEntity owner() { return storage == null ? null : storage.getOwner(); }

    // Mastery
    public double getMastery() { return mastery; }
    public void setMastery(double mastery) { this.mastery = mastery; }
    public boolean isMastered(LivingEntity owner) { return mastery >= skill.getCachedMaxMastery(); }
    /** +1 mastery up to the skill's max; calls onSkillMastered when the max is reached. */
    public void addMasteryPoint(LivingEntity owner) {
        if (isMastered(owner)) return;
        mastery = Math.min(skill.getCachedMaxMastery(), mastery + 1);
        if (isMastered(owner)) skill.onSkillMastered(this, owner);
    }

    // Toggle
    public boolean isToggled() { return toggled; }
    /** With an owner: needs canBeToggled to switch on, posts TOGGLE_SKILL (cancel keeps the state), then onToggleOn/Off. */
    public void setToggled(boolean toggled) {
        if (this.toggled == toggled) return;
        LivingEntity owner = owner();
        if (owner != null && (toggled && !skill.canBeToggled(this, owner)
                || SkillEvents.TOGGLE_SKILL.invoker().toggleSkill(Changeable.of(this), owner).isFalse())) return;
        this.toggled = toggled;
        if (owner == null) return;
        if (toggled) skill.onToggleOn(this, owner);
        else skill.onToggleOff(this, owner);
    }

    // Modes
    public int getModes() { return skill.getModes(this); }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    /** The mode scroll: canScroll, SKILL_SCROLL (cancel keeps the mode), then nextMode; true when the mode changed. */
    public boolean scrollMode(LivingEntity owner, boolean reverse) {
        if (!skill.canScroll(this, owner, mode)
                || SkillEvents.SKILL_SCROLL.invoker().scroll(Changeable.of(this), owner, mode, reverse ? -1 : 1).isFalse()) return false;
        int next = skill.nextMode(owner, this, mode, reverse);
        if (next < 0 || next == mode) return false;
        setMode(next);
        return true;
    }

    // Cooldowns (seconds)
    public List<Integer> getCooldownList() { return Collections.unmodifiableList(cooldowns); }
    public void setCoolDownList(List<Integer> list) { cooldowns = new ArrayList<>(list); }
    public void setCoolDown(int seconds, int mode) {
        if (mode < 0) return;
        while (cooldowns.size() <= mode) cooldowns.add(0);
        cooldowns.set(mode, Math.max(0, seconds));
    }
    /** Every mode (writes the list itself, so a change of the seconds argument applies once). */
    public void setCoolDowns(int seconds) {
        while (cooldowns.size() < getModes()) cooldowns.add(0);
        Collections.fill(cooldowns, Math.max(0, seconds));
    }
    public int getCoolDown(int mode) { return mode >= 0 && mode < cooldowns.size() ? cooldowns.get(mode) : 0; }
    public boolean onCoolDown(int mode) { return getCoolDown(mode) > 0; }
    /** One second passed. */
    public void decreaseCoolDowns() {
        for (int i = 0; i < cooldowns.size(); i++) if (cooldowns.get(i) > 0) cooldowns.set(i, cooldowns.get(i) - 1);
    }

    // Tag
    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }
    /** Nothing syncs instances to clients in the stand-in host. */
    public void markDirty() { }

    // Key handling
    /** Skill key press: ACTIVATE_SKILL, cooldown (unless ignored), canActivateSkill, ticking for held skills, then onPressed(mode). */
    public void onPressed(LivingEntity owner, int key, int flags) {
        int current = mode;
        if (SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(Changeable.of(this), owner, current, key).isFalse()
                || onCoolDown(current) && !skill.canIgnoreCoolDown(this, owner, current)
                || !skill.canActivateSkill(this, owner, current)) return;
        if (skill.canTick(this, owner)) TickingSkill.addTickingSkill(owner, skill, current, key);
        skill.onPressed(this, owner, key, current);
    }
    /** Key release: the skill's onRelease, then the hold ends and its modifiers come off. */
    public void onRelease(LivingEntity owner, int heldTime, int key, int flags) {
        skill.onRelease(this, owner, heldTime, key, mode);
        if (TickingSkill.removeTickingSkill(owner, skill)) skill.removeAttributeModifiers(this, owner, key);
    }
    public boolean onHeld(LivingEntity owner, int heldTime, int key) { return skill.onHeld(this, owner, heldTime, mode); }
    public void onTick(LivingEntity owner) { skill.onTick(this, owner); }
    public void addHeldAttributeModifiers(LivingEntity holder, int key) {
        skill.attributeModifiers.forEach((attribute, template) -> {
            AttributeInstance instance = holder.getAttribute(attribute);
            if (!instance.hasModifier(template.id()))
                instance.addPermanentModifier(new AttributeModifier(template.id(), template.amount(), template.operation()));
        });
    }

    // Saving
    public CompoundTag serialize() {
        CompoundTag out = new CompoundTag();
        out.putString("skill", String.valueOf(getSkillId()));
        out.putDouble("mastery", mastery);
        out.putBoolean("toggled", toggled);
        out.putInt("mode", mode);
        ListTag list = new ListTag();
        for (int seconds : cooldowns) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("seconds", seconds);
            list.add(entry);
        }
        out.put("cooldowns", list);
        if (tag != null) out.put("tag", tag.copy());
        return out;
    }
    public void deserialize(CompoundTag in) {
        mastery = in.getDouble("mastery");
        toggled = in.getBoolean("toggled");
        mode = in.getInt("mode");
        cooldowns = new ArrayList<>();
        ListTag list = in.getList("cooldowns", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) cooldowns.add(list.getCompound(i).getInt("seconds"));
        tag = in.contains("tag") ? in.getCompound("tag").copy() : null;
    }
    /** A new instance of the registered skill named in the tag, or null for an unknown skill. */
    public static ManasSkillInstance fromNBT(CompoundTag in) {
        ResourceLocation id = ResourceLocation.tryParse(in.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return null;
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.deserialize(in);
        return instance;
    }

    @Override public String toString() { return "ManasSkillInstance[" + getSkillId() + ", mastery " + mastery + "]"; }
}
