// Stand-in for ManasCore's SkillAPI: the skill registry and each entity's skill storage, with the once-a-second cooldown tick.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.unique.PrideSkill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SkillAPI {
    private static final ResourceKey<Registry<ManasSkill>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    private static final Registry<ManasSkill> REGISTRY = new Registry<>(KEY);
    private static final Map<LivingEntity, SkillStorage> STORAGES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<MinecraftServer, int[]> TICKS = Collections.synchronizedMap(new WeakHashMap<>());

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, SkillAPI::tick);
        // Tensura's own Unique skill that the stand-in host ships (it is in the reincarnation pools).
        Registry.register(REGISTRY, PrideSkill.ID, new PrideSkill());
    }

    private SkillAPI() {}

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() { return KEY; }
    public static Registry<ManasSkill> getSkillRegistry() { return REGISTRY; }

    public static SkillStorage getSkillsFrom(LivingEntity entity) {
        return STORAGES.computeIfAbsent(entity, SkillStorage::new);
    }

    /** Every server tick: held and ticking skills; every 20th tick of that server: cooldowns drop by one second. */
    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        boolean second = ++TICKS.computeIfAbsent(server, key -> new int[1])[0] % 20 == 0;
        List<SkillStorage> storages;
        synchronized (STORAGES) {
            storages = new ArrayList<>(STORAGES.values());
        }
        for (SkillStorage storage : storages) {
            LivingEntity owner = storage.getOwner();
            if (owner != null && !owner.isRemoved() && owner.level() instanceof ServerLevel level && level.getServer() == server) {
                storage.tick(owner, second);
            }
        }
    }
}
