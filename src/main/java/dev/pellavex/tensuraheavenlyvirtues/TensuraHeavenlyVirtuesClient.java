/*
 * Client-only entry point that wires the mod's visual, input and gift-screen code into the game
 * when the mod is constructed. It adds the configuration screen factory and the client config. It
 * subscribes key-mapping registration on the mod bus, and the per-tick, entity-leave and render
 * handlers on the game bus. It also fills two static hooks on VirtueNetworking so that packets
 * handled there reach client code.
 */
package dev.pellavex.tensuraheavenlyvirtues;

import dev.pellavex.tensuraheavenlyvirtues.client.ClientVisualConfig;
import dev.pellavex.tensuraheavenlyvirtues.client.GiftScreen;
import dev.pellavex.tensuraheavenlyvirtues.client.VirtueControls;
import dev.pellavex.tensuraheavenlyvirtues.client.VirtueVisualClient;
import dev.pellavex.tensuraheavenlyvirtues.client.VirtueVisualRenderer;
import dev.pellavex.tensuraheavenlyvirtues.network.VirtueNetworking;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "tensuraheavenlyvirtues", dist = Dist.CLIENT)
public final class TensuraHeavenlyVirtuesClient {
    public TensuraHeavenlyVirtuesClient(IEventBus modBus, ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        modBus.addListener(VirtueControls::register);
        container.registerConfig(ModConfig.Type.CLIENT, ClientVisualConfig.SPEC);
        NeoForge.EVENT_BUS.addListener(VirtueVisualClient::tick);
        NeoForge.EVENT_BUS.addListener(VirtueVisualClient::entityLeave);
        NeoForge.EVENT_BUS.addListener(VirtueVisualRenderer::render);
        // Incoming visual data is routed to VirtueVisualClient.receive through this static hook.
        VirtueNetworking.visualClient = VirtueVisualClient::receive;
        NeoForge.EVENT_BUS.addListener(VirtueControls::tick);
        // Each gift offer opens a fresh GiftScreen, replacing whatever screen is currently shown.
        VirtueNetworking.giftScreen = offer ->
                Minecraft.getInstance().setScreen(new GiftScreen(offer));
    }
}
