// Stand-in for FML's mod loading: reads every META-INF/neoforge.mods.toml on the class path, constructs the @Mod
// classes for the side being started with their own mod bus, and posts the start-up events in NeoForge's order.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.MixinAgent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    /** The host mods the stand-ins provide; GreatSage counts only when its stand-in is on the class path. */
    private static final List<String> HOST = List.of("minecraft", "neoforge", "manascore", "tensura", "architectury", "sympatheticattributes");
    private static boolean loaded;

    private ModLoader() { }

    /** Loads every mod once per process; configs of the CLIENT type go to gameFolder/config. */
    public static synchronized List<ModContainer> load(Dist dist, Path gameFolder) {
        if (loaded) return List.copyOf(ModList.get().mods().values());
        loaded = true;
        // The host mods get only empty mod buses, and none of their entry classes is constructed,
        // unlike FML, which also constructs NeoForge's own @Mod class.
        for (String id : HOST) ModList.get().add(new ModContainer(id, BusBuilder.builder().build()));
        if (present("dev.dedek.greatsage.ReincarnationPool")) ModList.get().add(new ModContainer("greatsage", BusBuilder.builder().build()));
        List<ModContainer> mods = new ArrayList<>();
        try {
            // Minecraft's bootstrap and the host mods' own setup register their content (the sounds) before any mod loads.
            for (String type : List.of("net.minecraft.sounds.SoundEvents", "io.github.manasmods.tensura.registry.sound.TensuraSoundEvents")) {
                Class.forName(type, true, ModLoader.class.getClassLoader());
            }
            var tomls = ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                Config file;
                try (InputStream in = toml.openStream()) {
                    file = new TomlParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                List<Config> entries = file.get("mods");
                for (Config entry : entries) {
                    ModContainer container = new ModContainer(entry.get("modId"), BusBuilder.builder().build());
                    ModList.get().add(container);
                    mods.add(container);
                    for (Class<?> type : modClasses(toml, container.getModId(), dist)) {
                        // Only a public (IEventBus, ModContainer) constructor is found here, while
                        // FML also accepts other parameter sets, such as none or one taking a
                        // Dist.
                        type.getConstructor(IEventBus.class, ModContainer.class).newInstance(container.getEventBus(), container);
                    }
                }
            }
        } catch (ReflectiveOperationException | java.io.IOException failed) {
            throw new IllegalStateException("Mod loading failed", failed);
        }
        MixinAgent.audit();
        List<Registry<?>> registries = List.of(BuiltInRegistries.ATTRIBUTE, BuiltInRegistries.MOB_EFFECT,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.SOUND_EVENT, SkillAPI.getSkillRegistry());
        // Only these five registries get a RegisterEvent, where NeoForge posts one for every
        // registry.
        for (Registry<?> registry : registries) post(mods, () -> new RegisterEvent(registry), event -> { });
        if (dist == Dist.CLIENT) ConfigTracker.load(ModConfig.Type.CLIENT, gameFolder.resolve("config"));
        post(mods, RegisterPayloadHandlersEvent::new, event -> { });
        post(mods, FMLCommonSetupEvent::new, FMLCommonSetupEvent::runEnqueuedWork);
        if (dist == Dist.CLIENT) post(mods, RegisterKeyMappingsEvent::new, event -> { });
        return mods;
    }

    private static <E extends Event> void post(List<ModContainer> mods, java.util.function.Supplier<E> event, Consumer<E> after) {
        // Each mod gets its own event instance, posted on the calling thread, so its enqueued work
        // runs before the next mod's listeners; FML dispatches setup to mods in parallel and runs
        // the queued work after all of them.
        for (ModContainer mod : mods) after.accept(mod.getEventBus().post(event.get()));
    }

    private static boolean present(String className) {
        return ModLoader.class.getClassLoader().getResource(className.replace('.', '/') + ".class") != null;
    }

    /** The classes beside the mods.toml annotated @Mod for this mod id and side, common ones first. */
    private static List<Class<?>> modClasses(URL toml, String modId, Dist dist) throws java.io.IOException, ClassNotFoundException {
        List<String> names = new ArrayList<>();
        Consumer<String> consider = name -> {
            if (name.endsWith(".class") && !name.contains("$")) names.add(name.substring(0, name.length() - 6).replace('/', '.'));
        };
        if (toml.getProtocol().equals("jar")) {
            try (var jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().forEach(entry -> consider.accept(entry.getName()));
            }
        } else {
            Path root = Path.of(java.net.URI.create(toml.toString())).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.forEach(file -> consider.accept(root.relativize(file).toString().replace('\\', '/')));
            }
        }
        List<Class<?>> found = new ArrayList<>();
        for (String name : names) {
            try (InputStream bytes = ModLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (bytes == null || !new String(bytes.readAllBytes(), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
            }
            Class<?> type = Class.forName(name, false, ModLoader.class.getClassLoader());
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId) && List.of(mod.dist()).contains(dist)) found.add(type);
        }
        found.sort(Comparator.comparingInt(type -> type.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0));
        return found;
    }
}
