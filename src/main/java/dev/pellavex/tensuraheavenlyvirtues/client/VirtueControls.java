package dev.pellavex.tensuraheavenlyvirtues.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.pellavex.tensuraheavenlyvirtues.network.VirtueNetworking;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class VirtueControls {
    private static final String CATEGORY = "key.categories.tensuraheavenlyvirtues";
    public static final KeyMapping INVITE = new KeyMapping(
            "key.tensuraheavenlyvirtues.invite", KeyConflictContext.IN_GAME, KeyModifier.NONE,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_I, CATEGORY);
    public static final KeyMapping CLEAR = new KeyMapping(
            "key.tensuraheavenlyvirtues.clear", KeyConflictContext.IN_GAME, KeyModifier.SHIFT,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_I, CATEGORY);

    private VirtueControls() {
    }

    /**
     * Called on the mod bus from the client entry point; both mappings must be registered there to
     * appear in the controls menu.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(INVITE);
        event.register(CLEAR);
    }

    public static void tick(ClientTickEvent.Post event) {
        Minecraft game = Minecraft.getInstance();
        if (game.player == null || game.screen != null) {
            return;
        }
        boolean clear = false;
        // Draining every queued click collapses several presses in one tick into a single packet.
        while (CLEAR.consumeClick()) {
            clear = true;
        }
        if (clear) {
            // true marks the clear request; the invite below sends false.
            PacketDistributor.sendToServer(new VirtueNetworking.FriendAction(true));
        }
        boolean invite = false;
        while (INVITE.consumeClick()) {
            invite = true;
        }
        // Shift+I also triggers the plain binding; a clear in the same tick suppresses the invite.
        if (invite && !clear) {
            PacketDistributor.sendToServer(new VirtueNetworking.FriendAction(false));
        }
    }
}
