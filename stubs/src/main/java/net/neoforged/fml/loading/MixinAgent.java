// Stand-in for the part of NeoForge's mod launcher that runs Mixin: a Java agent (-javaagent:stubs.jar).
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.*;
import net.neoforged.fml.loading.mixin.AgentMixinService;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

/** Boots Mixin and MixinExtras, adds the mixin configs named by every META-INF/neoforge.mods.toml and transforms classes as they load. */
public final class MixinAgent {
    private static final List<String> FAILURES = Collections.synchronizedList(new ArrayList<>());
    private static List<Config> configs = List.of();
    private static final Set<String> APPLIED = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final String[] SKIP = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/objectweb/asm/", "org/spongepowered/",
        "com/llamalad7/mixinextras/", "com/electronwill/nightconfig/", "net/neoforged/fml/loading/"};

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        // The event bus logs through log4j-api; with no log4j implementation here, its simple logger is used quietly.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        Enumeration<URL> tomls = ClassLoader.getSystemResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            try (Reader in = new InputStreamReader(tomls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                List<com.electronwill.nightconfig.core.Config> mixins = new TomlParser().parse(in).get("mixins");
                if (mixins != null) for (var m : mixins) Mixins.addConfiguration(m.get("config"));
            }
        }
        configs = List.copyOf(Mixins.getConfigs()); // Mixin drains its own queue once it selects them
        AgentMixinService.phases.accept(MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        inst.addTransformer(new ClassFileTransformer() {
            @Override public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
                if (loader == null || name == null || redefined != null || Arrays.stream(SKIP).anyMatch(name::startsWith)) return null;
                String dotted = name.replace('/', '.');
                try {
                    byte[] out = AgentMixinService.transformer.transformClassBytes(dotted, dotted, bytes);
                    List<String> mixins = AgentMixinService.APPLYING.remove(dotted);
                    if (mixins != null) for (String mixin : mixins) APPLIED.add(className(mixin));
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    AgentMixinService.APPLYING.remove(dotted);
                    StringBuilder why = new StringBuilder(dotted).append(": ").append(t);
                    for (Throwable c = t.getCause(); c != null && c != c.getCause(); c = c.getCause()) why.append(" <- ").append(c);
                    FAILURES.add(why.toString());
                    return null;
                }
            }
        });
    }

    /** "config:Name from mod x", as the audit trail names a mixin, to the mixin's class name. */
    private static String className(String mixin) {
        int colon = mixin.indexOf(':');
        String config = mixin.substring(0, colon), name = mixin.substring(colon + 1, mixin.indexOf(" from mod "));
        for (Config c : configs) if (c.getName().equals(config)) return c.getConfig().getMixinPackage() + name;
        return name;
    }

    /** Loads every target of every registered mixin config, then throws if any mixin failed or was never applied. */
    public static void audit() {
        for (Config config : configs)
            for (String target : config.getConfig().getTargets()) {
                try { Class.forName(target.replace('/', '.'), true, ClassLoader.getSystemClassLoader()); }
                catch (ClassNotFoundException absent) { /* Mixin only warns; caught below as a mixin never applied */ }
                catch (Throwable t) { FAILURES.add(target + ": " + t); }
            }
        // Stricter than NeoForge: every mixin listed for this side (even @Pseudo) must have been applied somewhere.
        for (Config config : configs) {
            try (Reader in = new InputStreamReader(ClassLoader.getSystemResourceAsStream(config.getName()), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                for (String list : new String[] {"mixins", "client"})
                    if (json.has(list)) for (JsonElement name : json.getAsJsonArray(list)) {
                        String mixin = config.getConfig().getMixinPackage() + name.getAsString();
                        if (!APPLIED.contains(mixin)) FAILURES.add(mixin + ": never applied");
                    }
            } catch (Exception e) { FAILURES.add(config.getName() + ": " + e); }
        }
        if (!FAILURES.isEmpty()) throw new IllegalStateException("Mixins failed to apply:\n  " + String.join("\n  ", FAILURES));
    }

    /** Fully qualified names of the mixin classes applied so far. */
    public static List<String> applied() { synchronized (APPLIED) { return List.copyOf(APPLIED); } }
}
