// Stand-in for Tensura's SubordinateHelper: whether one entity serves another through a chain of permanent owners.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class SubordinateHelper {
    private static final int MAX_CHAIN = 8;

    private SubordinateHelper() {}

    /** True when subordinate's permanent owner is master, or an entity (in the same server level) that is master's subordinate. */
    public static boolean isSubordinate(LivingEntity master, LivingEntity subordinate) {
        if (master == null || subordinate == null || master == subordinate) return false;
        UUID owner = TensuraStorages.getExistenceFrom(subordinate).getPermanentOwner();
        for (int step = 0; owner != null && step < MAX_CHAIN; step++) {
            if (owner.equals(master.getUUID())) return true;
            if (!(subordinate.level() instanceof ServerLevel level) || !(level.getEntity(owner) instanceof LivingEntity next)) return false;
            owner = TensuraStorages.getExistenceFrom(next).getPermanentOwner();
        }
        return false;
    }
}
