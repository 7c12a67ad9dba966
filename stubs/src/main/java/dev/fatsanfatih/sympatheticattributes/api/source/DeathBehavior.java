// Stand-in for SympatheticAttributes' DeathBehavior: whether a grant survives its holder's death.
package dev.fatsanfatih.sympatheticattributes.api.source;

public enum DeathBehavior { REMOVE_ON_DEATH }
