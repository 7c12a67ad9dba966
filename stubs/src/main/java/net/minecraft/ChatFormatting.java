// Stand-in for Minecraft's ChatFormatting colours.
package net.minecraft;

public enum ChatFormatting { GREEN, RED }
