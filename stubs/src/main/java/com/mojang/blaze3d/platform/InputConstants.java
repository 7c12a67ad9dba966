// Stand-in for blaze3d's InputConstants: the kind of input a key mapping listens to.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() { }

    public enum Type { KEYSYM }
}
