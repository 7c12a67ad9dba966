// Stand-in for Minecraft's EntityType: a registered kind of entity with its size; tags come from data files.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = register("player", 0.6F, 1.8F);
    public static final EntityType<Entity> ZOMBIE = register("zombie", 0.6F, 1.95F);
    public static final EntityType<Entity> PIG = register("pig", 0.9F, 0.9F);
    public static final EntityType<Entity> VEX = register("vex", 0.4F, 0.8F);
    public static final EntityType<Entity> WITHER = register("wither", 0.9F, 3.5F);
    public static final EntityType<Entity> ENDER_DRAGON = register("ender_dragon", 16.0F, 8.0F);
    private final float width;
    private final float height;
    private Holder<EntityType<?>> holder;

    private EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Registers only an id and a size, whereas vanilla types also carry a factory and a mob
     * category.
     */
    public static <T extends Entity> EntityType<T> register(String id, float width, float height) {
        EntityType<T> type = new EntityType<>(width, height);
        type.holder = Registry.registerForHolder(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.parse(id), type);
        return type;
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public ResourceLocation id() { return BuiltInRegistries.ENTITY_TYPE.getKey(this); }
    public boolean is(TagKey<EntityType<?>> tag) { return holder.is(tag); }
}
