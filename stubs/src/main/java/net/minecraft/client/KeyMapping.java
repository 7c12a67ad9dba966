// Stand-in for Minecraft's KeyMapping (with NeoForge's modifier): counts presses until they are consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping {
    private final KeyModifier modifier;
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, KeyModifier modifier, InputConstants.Type type, int keyCode, String category) {
        this.modifier = modifier;
        this.keyCode = keyCode;
    }

    /** A key press: SHIFT mappings need shift held; the others fire with or without it. */
    public void press(int key, boolean shift) {
        if (key == keyCode && (modifier != KeyModifier.SHIFT || shift)) clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
