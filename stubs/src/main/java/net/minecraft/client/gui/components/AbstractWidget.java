// Stand-in for Minecraft's AbstractWidget: a placed, labelled control.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y;
    protected Component message;
    public boolean active = true;

    /**
     * Width and height are ignored here, whereas Minecraft's widget stores them.
     */
    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public void setMessage(Component message) { this.message = message; }

    public void render(GuiGraphics graphics, Font font) { graphics.drawString(font, message, x, y, 0xFFFFFF); }
}
