// Stand-in for Minecraft's GuiGraphics: nothing is painted; the text drawn is kept so a run can read the screen.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public final List<String> text = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int argb) { }

    public void drawCenteredString(Font font, Component message, int x, int y, int color) { text.add(message.getString()); }

    public int drawString(Font font, Component message, int x, int y, int color) {
        text.add(message.getString());
        return x + font.width(message.getString());
    }
}
