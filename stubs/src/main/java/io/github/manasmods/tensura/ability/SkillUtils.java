// Stand-in for Tensura's SkillUtils: toggle state and presence-sense checks.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.world.entity.LivingEntity;

public final class SkillUtils {
    private SkillUtils() {}

    public static boolean isSkillToggled(ManasSkillInstance instance) {
        return instance != null && instance.isToggled();
    }

    /** The viewer sees through the target's concealment when its presence sense is at least that concealment. */
    public static boolean shouldCancelInvisibility(LivingEntity viewer, LivingEntity target) {
        return viewer.getAttributeValue(TensuraAttributes.PRESENCE_SENSE) >= target.getAttributeValue(TensuraAttributes.PRESENCE_CONCEALMENT);
    }
}
