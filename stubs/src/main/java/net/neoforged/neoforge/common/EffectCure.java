// Stand-in for NeoForge's EffectCure: something that can cure an effect (milk, honey...).
package net.neoforged.neoforge.common;

public final class EffectCure { }
