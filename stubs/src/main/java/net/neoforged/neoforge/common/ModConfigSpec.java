// Stand-in for NeoForge's ModConfigSpec: typed config values in nested sections, loaded from a TOML file by ConfigTracker.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sections;
    private volatile boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sections) {
        this.values = List.copyOf(values);
        this.sections = Map.copyOf(sections);
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() { return loaded; }

    /** Every value in definition order. */
    public List<ConfigValue<?>> values() { return values; }

    /** Translation key given to the section at this path when it was pushed, or null. */
    public String sectionTranslation(List<String> path) { return sections.get(path); }

    /**
     * Missing or invalid values and comments are filled in for each defined key, but keys in the
     * file that no value defines are left in place, whereas NeoForge's correction removes them.
     */
    @Override
    public boolean correct(CommentedConfig config) {
        boolean changed = false;
        for (ConfigValue<?> value : values) {
            changed |= value.correct(config);
        }
        return changed;
    }

    @Override
    public void acceptConfig(CommentedConfig config) {
        if (config != null) {
            values.forEach(v -> v.accept(config));
        }
        loaded = config != null;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sections = new HashMap<>();
        // Set by comment/translation/worldRestart; used and cleared by the next push or definition.
        private String comment;
        private String translation;
        private boolean restart;

        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }
        public Builder translation(String key) { translation = key; return this; }
        public Builder worldRestart() { restart = true; return this; }

        /**
         * A comment set just before push is dropped here, whereas NeoForge writes it onto the
         * section in the file; only the translation key is kept for the section.
         */
        public Builder push(String name) {
            path.add(name);
            if (translation != null) {
                sections.put(List.copyOf(path), translation);
            }
            comment = translation = null;
            restart = false;
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalStateException("pop() without matching push()");
            }
            path.removeLast();
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) { return new BooleanValue(this, key, defaultValue); }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String key, T defaultValue, Predicate<Object> validator) {
            return new ConfigValue<>(this, key, defaultValue, v -> v != null && validator.test(v) ? (T) v : null);
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) { return new IntValue(this, key, defaultValue, min, max); }
        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) { return new DoubleValue(this, key, defaultValue, min, max); }
        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) { return new EnumValue<>(this, key, defaultValue); }

        public ModConfigSpec build() {
            if (!path.isEmpty()) {
                throw new IllegalStateException("Unclosed config sections: " + path);
            }
            return new ModConfigSpec(values, sections);
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final String translation;
        private final boolean restart;
        /** Turns a file value into this value's type (clamped where ranged), or null when unusable. */
        private final Function<Object, T> parse;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(Builder builder, String key, T defaultValue, Function<Object, T> parse) {
            List<String> p = new ArrayList<>(builder.path);
            p.add(key);
            this.path = List.copyOf(p);
            this.defaultValue = defaultValue;
            this.comment = builder.comment;
            this.translation = builder.translation;
            this.restart = builder.restart;
            this.parse = parse;
            builder.comment = builder.translation = null;
            builder.restart = false;
            builder.values.add(this);
        }

        public T get() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return value;
        }

        public List<String> getPath() { return path; }
        public T getDefault() { return defaultValue; }
        public String getTranslationKey() { return translation; }
        public boolean needsWorldRestart() { return restart; }

        /** The form this value takes in the file. */
        Object toFile(T v) { return v; }

        boolean correct(CommentedConfig config) {
            Object raw = config.get(path);
            T parsed = parse.apply(raw);
            Object stored = toFile(parsed == null ? defaultValue : parsed);
            boolean changed = !stored.equals(raw);
            if (changed) {
                for (int i = 1; i < path.size(); i++) {
                    // A plain value standing where a section belongs is dropped so the section can be written.
                    if (config.get(path.subList(0, i)) instanceof Object o && !(o instanceof Config)) {
                        config.remove(path.subList(0, i));
                    }
                }
                config.set(path, stored);
            }
            if (comment != null && !comment.equals(config.getComment(path))) {
                config.setComment(path, comment);
                changed = true;
            }
            return changed;
        }

        void accept(CommentedConfig config) {
            T parsed = parse.apply(config.get(path));
            value = parsed == null ? defaultValue : parsed;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder b, String key, boolean defaultValue) {
            super(b, key, defaultValue, v -> v instanceof Boolean x ? x : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder b, String key, int defaultValue, int min, int max) {
            super(b, key, defaultValue, v -> v instanceof Integer || v instanceof Long ? (Integer) Math.clamp(((Number) v).longValue(), min, max) : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder b, String key, double defaultValue, double min, double max) {
            super(b, key, defaultValue, v -> v instanceof Number n && !Double.isNaN(n.doubleValue()) ? (Double) Math.clamp(n.doubleValue(), min, max) : null);
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(Builder b, String key, E defaultValue) {
            super(b, key, defaultValue, v -> v instanceof String s ? Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                    .filter(e -> e.name().equalsIgnoreCase(s)).findFirst().orElse(null) : null);
        }

        @Override
        Object toFile(E v) { return v.name(); }
    }
}
