// Stand-in for Minecraft's LocalPlayer: the client's own player, following its server-side self.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, ServerPlayer self) {
        super(level, self.getUUID(), self.getName());
        setId(self.getId());
    }
}
