// Stand-in for Minecraft's HolderLookup; only its Provider type is passed around by saved data.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() { };
    }
}
