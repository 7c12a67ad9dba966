// Stand-in for NeoForge's TranslatableEnum: an enum whose constants show a translated name in config screens.
package net.neoforged.neoforge.common;

import net.minecraft.network.chat.Component;

public interface TranslatableEnum {
    Component getTranslatedName();
}
