// Stand-in for NeoForge's IPayloadContext: who a payload came from (or, on the client, the local player).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
