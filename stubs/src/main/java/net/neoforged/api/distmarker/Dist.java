// Stand-in for NeoForge's Dist: which side a mod class belongs to.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
