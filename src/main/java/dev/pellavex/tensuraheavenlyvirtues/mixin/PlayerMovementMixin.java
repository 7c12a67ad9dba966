/*
 * Wraps the server's move-player packet handler so VirtueRuntime learns of accepted moves by a
 * player whose movement is tracked. It records the position before handling, then handles the
 * packet. Movement is reported only if the player then stands within 1e-4 blocks of the position
 * the packet asked for, so rejected or corrected moves are ignored.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueRuntime;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueState;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Reports player movement only when the server ended up at the position the packet requested. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PlayerMovementMixin {
    @Shadow
    public ServerPlayer player;

    @WrapMethod(method = "handleMovePlayer")
    private void heavenlyVirtues$acceptedMovement(ServerboundMovePlayerPacket packet, Operation<Void> original) {
        // Calls that arrive off the server thread pass through untouched, so virtue state is read
        // only on the server thread.
        if (!player.getServer().isSameThread()) {
            original.call(packet);
            return;
        }
        VirtueRuntime runtime = VirtueRuntime.peek(player);
        VirtueState state = runtime == null ? null : runtime.find(player);
        if (state == null || !state.movementTracked || !packet.hasPosition()) {
            original.call(packet);
            return;
        }
        Vec3 before = player.position();
        original.call(packet);
        Vec3 requested = new Vec3(
                packet.getX(before.x), packet.getY(before.y), packet.getZ(before.z));
        // The squared distance below 1e-8 equals a distance below 1e-4 blocks. Example: landing
        // 0.01 blocks away gives 1e-4 squared, so no movement is reported.
        if (player.position().distanceToSqr(requested) < 1.0E-8) {
            runtime.movement(player, before);
        }
    }
}
