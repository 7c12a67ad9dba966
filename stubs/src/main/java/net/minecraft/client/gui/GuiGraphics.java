// Stand-in for Minecraft's GuiGraphics: nothing is painted.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    /**
     * This is empty here, whereas Minecraft's fills the rectangle.
     */
    public void fill(int x1, int y1, int x2, int y2, int argb) { }

    public void drawCenteredString(Font font, Component message, int x, int y, int color) { }

    public int drawString(Font font, Component message, int x, int y, int color) { return x + font.width(message.getString()); }
}
