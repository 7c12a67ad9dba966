// Stand-in for Tensura's LivingMultipartBody: a body part of a multipart creature, which knows its head.
package io.github.manasmods.tensura.entity.multipart;

import net.minecraft.world.entity.Entity;

public interface LivingMultipartBody {
    Entity getHead();
}
