// Stand-in for Tensura's TensuraStorages: the existence (energy) and ability storages kept per entity.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ep.ExistenceStorage;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Storages are made on first request and kept only in memory here, while the mod saves them with
 * each entity.
 */
public final class TensuraStorages {
    private static final Map<LivingEntity, ExistenceStorage> EXISTENCE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<LivingEntity, AbilityStorage> ABILITIES = Collections.synchronizedMap(new WeakHashMap<>());

    private TensuraStorages() {}

    public static ExistenceStorage getExistenceFrom(LivingEntity entity) {
        return EXISTENCE.computeIfAbsent(entity, ExistenceStorage::new);
    }

    public static AbilityStorage getAbilityFrom(LivingEntity entity) {
        return ABILITIES.computeIfAbsent(entity, AbilityStorage::new);
    }
}
