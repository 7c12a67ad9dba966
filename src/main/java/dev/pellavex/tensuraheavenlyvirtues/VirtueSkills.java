/*
 * Registers one skill per virtue in the skill registry under the virtue's path, and keeps the
 * resulting holders in an enum-keyed map for lookup by virtue. Each supplier builds the matching
 * skill subclass only when the registry asks for it.
 */
package dev.pellavex.tensuraheavenlyvirtues;

import dev.pellavex.tensuraheavenlyvirtues.skill.CharitySkill;
import dev.pellavex.tensuraheavenlyvirtues.skill.ChastitySkill;
import dev.pellavex.tensuraheavenlyvirtues.skill.DiligenceSkill;
import dev.pellavex.tensuraheavenlyvirtues.skill.HeavenlyVirtueSkill;
import dev.pellavex.tensuraheavenlyvirtues.skill.HumilitySkill;
import dev.pellavex.tensuraheavenlyvirtues.skill.JoySkill;
import dev.pellavex.tensuraheavenlyvirtues.skill.KindnessSkill;
import dev.pellavex.tensuraheavenlyvirtues.skill.ModestySkill;
import dev.pellavex.tensuraheavenlyvirtues.skill.PatienceSkill;
import dev.pellavex.tensuraheavenlyvirtues.skill.TemperanceSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class VirtueSkills {
    public static final DeferredRegister<ManasSkill> REGISTER = DeferredRegister.create(
            SkillAPI.getSkillRegistryKey(),
            "tensuraheavenlyvirtues"
    );

    private static final Map<Virtue, DeferredHolder<ManasSkill, HeavenlyVirtueSkill>>
            SKILLS = new EnumMap<>(Virtue.class);

    static {
        for (Virtue value : Virtue.values()) {
            // The switch has no default, so a new Virtue constant fails to compile until it gets a
            // case here; the captured loop variable fixes which subclass each supplier creates.
            SKILLS.put(value, REGISTER.register(value.path(), () -> switch (value) {
                case HUMILITY -> new HumilitySkill();
                case KINDNESS -> new KindnessSkill();
                case PATIENCE -> new PatienceSkill();
                case DILIGENCE -> new DiligenceSkill();
                case CHARITY -> new CharitySkill();
                case TEMPERANCE -> new TemperanceSkill();
                case CHASTITY -> new ChastitySkill();
                case JOY -> new JoySkill();
                case MODESTY -> new ModestySkill();
            }));
        }
    }

    private VirtueSkills() {
    }

    /**
     * Resolves the holder, so it yields a skill only once registration has bound it; a null virtue
     * finds no map entry, and the call on that result throws.
     */
    public static HeavenlyVirtueSkill get(Virtue virtue) {
        return SKILLS.get(virtue).get();
    }
}
