/*
 * Finds where a visual packet's source or target entity currently stands on the client, so effects
 * can be anchored to it.
 */
package dev.pellavex.tensuraheavenlyvirtues.visual;

import dev.pellavex.tensuraheavenlyvirtues.network.VisualPayload;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class VisualAttachment {
    private VisualAttachment(){}

    @Nullable public static Vec3 position(VisualPayload packet, boolean source, float partialTick, @Nullable Entity localPlayer, LevelEntityGetter<Entity> entities){
        UUID uuid=source?packet.source():packet.target(); if(uuid.equals(VisualPayload.NONE))return null;
        // Tries the local player, then the packet's entity id, then the UUID; a candidate counts
        // only if it is live and carries the expected UUID, and null is returned otherwise.
        Entity entity=localPlayer; if(!matches(entity,uuid))entity=entities.get(source?packet.sourceEntity():packet.targetEntity()); if(!matches(entity,uuid))entity=entities.get(uuid); if(!matches(entity,uuid))return null;
        // Interpolates between ticks and lifts the point by half the bounding-box height.
        return entity.getPosition(Math.clamp(partialTick,0,1)).add(0,entity.getBbHeight()*0.5,0);
    }
    private static boolean matches(@Nullable Entity entity,UUID uuid){return entity!=null&&!entity.isRemoved()&&entity.getUUID().equals(uuid);}
}
