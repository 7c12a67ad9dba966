// Stand-in for GreatSage's ReincarnationPool: the gifts addon mods add to its reincarnation pool.
package dev.dedek.greatsage;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class ReincarnationPool {
    /** unique: the id ("namespace:path") of the Unique skill given. */
    public record Gift(String unique) {}

    private ReincarnationPool() {}

    /** One gift per registered Unique skill of an addon (any namespace but Tensura's own), in registration order. */
    public static List<Gift> addons() {
        return SkillAPI.getSkillRegistry().keySet().stream()
                .filter(id -> !id.getNamespace().equals("tensura")
                        && SkillAPI.getSkillRegistry().get(id) instanceof Skill skill && skill.getType() == Skill.SkillType.UNIQUE)
                .map(ResourceLocation::toString).map(Gift::new).toList();
    }
}
