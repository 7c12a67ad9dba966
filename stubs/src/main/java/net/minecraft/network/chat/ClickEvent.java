// Stand-in for Minecraft's ClickEvent: what clicking a chat component does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public String getValue() { return value; }

    public enum Action { RUN_COMMAND }
}
