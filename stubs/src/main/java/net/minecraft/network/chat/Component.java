// Stand-in for Minecraft's chat Component: text that is either literal or translated through Language.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** The text as a player would read it, with translations and arguments filled in. */
    String getString();

    Style getStyle();
}
