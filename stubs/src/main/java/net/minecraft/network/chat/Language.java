// Stand-in for Minecraft's Language: en_us translations read from every assets/*/lang/en_us.json on the class path.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Language {
    private static final Pattern ARGUMENT = Pattern.compile("%%|%(?:(\\d+)\\$)?s");
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        try {
            ClassLoader loader = Language.class.getClassLoader();
            // Each mod's translations sit under its own id, found through its mods.toml.
            Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                String base = tomls.nextElement().toString().replace("META-INF/neoforge.mods.toml", "");
                read(base, modId(base));
            }
        } catch (java.io.IOException failed) {
            throw new IllegalStateException(failed);
        }
        // Only this vanilla key is filled in; other vanilla keys are not loaded, so format returns
        // them as the key itself.
        entries.putIfAbsent("gui.cancel", "Cancel");
    }

    private static String modId(String base) throws java.io.IOException {
        try (var in = new URL(base + "META-INF/neoforge.mods.toml").openStream()) {
            Matcher id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return id.find() ? id.group(1) : "";
        }
    }

    private void read(String base, String namespace) {
        if (namespace.isEmpty()) return;
        try (var reader = new InputStreamReader(new URL(base + "assets/" + namespace + "/lang/en_us.json").openStream(), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
        } catch (java.io.IOException missing) {
            // A mod without translations.
        }
    }

    public boolean has(String key) { return entries.containsKey(key); }

    public String format(String key, Object[] args) {
        String pattern = entries.getOrDefault(key, key);
        Matcher matcher = ARGUMENT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            if (matcher.group().equals("%%")) {
                matcher.appendReplacement(out, "%");
                continue;
            }
            int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
            // A missing argument becomes empty text; Minecraft instead shows the whole raw pattern
            // when an index is out of range.
            Object arg = index < args.length ? args[index] : "";
            matcher.appendReplacement(out, Matcher.quoteReplacement(arg instanceof Component c ? c.getString() : String.valueOf(arg)));
        }
        return matcher.appendTail(out).toString();
    }
}
