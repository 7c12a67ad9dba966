/*
 * Tracks, per thread, which actor and skill the current action, upkeep, damage or healing step
 * belongs to. Nested code can then ask whether damage or healing is derived and share a mutable
 * ledger. Each factory pushes a new State and remembers the one before it, and close restores that
 * state. Contexts must therefore close in reverse order of opening, as try-with-resources does.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public final class ActionContext implements AutoCloseable {
    /**
     * One Ledger is shared by reference between an action and the damage or healing contexts
     * nested under it, so values written inside are seen outside.
     */
    public static final class Ledger { public double realActivationMp; public boolean offensive; }
    public record State(LivingEntity actor, ManasSkillInstance skill, boolean derivedDamage, boolean derivedHealing, boolean activation, Ledger ledger) { }
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
    /**
     * Field initializers run before the constructor body, so this holds the state that was current
     * before the new one is set.
     */
    private final State previous = CURRENT.get();
    private ActionContext(State next) { CURRENT.set(next); }
    public static State current() { return CURRENT.get(); }
    public static boolean derivedDamage() { return CURRENT.get() != null && CURRENT.get().derivedDamage(); }
    public static boolean derivedHealing() { return CURRENT.get() != null && CURRENT.get().derivedHealing(); }
    /**
     * An action inherits the derived flags but starts a fresh ledger, while upkeep resets every
     * flag.
     */
    public static ActionContext action(LivingEntity actor, ManasSkillInstance skill) { State old = CURRENT.get(); return new ActionContext(new State(actor, skill, old != null && old.derivedDamage(), old != null && old.derivedHealing(), true, new Ledger())); }
    public static ActionContext upkeep(LivingEntity actor, ManasSkillInstance skill) { return new ActionContext(new State(actor, skill, false, false, false, new Ledger())); }
    /**
     * Damage and healing keep the outer activation flag and ledger, so nested effects are recorded
     * against the same action.
     */
    public static ActionContext damage(LivingEntity actor, ManasSkillInstance skill, boolean derived) { State old = CURRENT.get(); return new ActionContext(new State(actor, skill, derived, old != null && old.derivedHealing(), old != null && old.activation(), old == null ? new Ledger() : old.ledger())); }
    public static ActionContext healing(LivingEntity actor, boolean derived) { State old = CURRENT.get(); return new ActionContext(new State(actor, old == null ? null : old.skill(), old != null && old.derivedDamage(), derived, old != null && old.activation(), old == null ? new Ledger() : old.ledger())); }
    @Override public void close() { if (previous == null) CURRENT.remove(); else CURRENT.set(previous); }
}
