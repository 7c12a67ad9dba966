// Stand-in for SympatheticAttributes' UnitType: how a logical attribute's value reads.
package dev.fatsanfatih.sympatheticattributes.api.attribute;

public enum UnitType { FLAT }
