/*
 * Wires the mod at construction: the skill register, the server config spec and its loading
 * listener, and the networking listener go on the mod bus, while the modifier bootstrap is queued
 * during common setup. Skill guards and runtime events are registered right away, and a login
 * listener is added to the game event bus only when a mod with id greatsage is loaded.
 */
package dev.pellavex.tensuraheavenlyvirtues;

import dev.pellavex.tensuraheavenlyvirtues.compat.GreatSageCompat;
import dev.pellavex.tensuraheavenlyvirtues.network.VirtueNetworking;
import dev.pellavex.tensuraheavenlyvirtues.runtime.RuntimeEvents;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueModifiers;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

/** NeoForge entry point. All state and behavior lives in focused modules. */
@Mod(TensuraHeavenlyVirtues.MODID)
public final class TensuraHeavenlyVirtues {
    public static final String MODID = "tensuraheavenlyvirtues";

    public TensuraHeavenlyVirtues(IEventBus modEventBus, ModContainer container) {
        VirtueSkills.REGISTER.register(modEventBus);
        // As a SERVER config the spec loads only when a server starts, so until then
        // Config.enabled reports every virtue as disabled.
        container.registerConfig(ModConfig.Type.SERVER, Config.SPEC);
        modEventBus.addListener(Config::onLoading);
        modEventBus.addListener(VirtueNetworking::register);
        // enqueueWork defers the bootstrap until after the parallel setup phase, where it runs on
        // the main thread.
        modEventBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(VirtueModifiers::bootstrap));
        SkillGuards.register();
        RuntimeEvents.register();
        // The GreatSageCompat listener is registered only when the greatsage mod is present.
        if (ModList.get().isLoaded("greatsage")) {
            NeoForge.EVENT_BUS.addListener(GreatSageCompat::onLogin);
        }
    }
}
