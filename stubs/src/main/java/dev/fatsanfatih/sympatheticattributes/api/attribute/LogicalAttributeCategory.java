// Stand-in for SympatheticAttributes' LogicalAttributeCategory: the group a logical attribute is listed in.
package dev.fatsanfatih.sympatheticattributes.api.attribute;

public enum LogicalAttributeCategory { UTILITY }
