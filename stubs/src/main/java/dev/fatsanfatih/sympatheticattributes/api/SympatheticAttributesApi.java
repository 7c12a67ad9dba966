// Stand-in for SympatheticAttributes' API entry: logical attributes and direct grants.
package dev.fatsanfatih.sympatheticattributes.api;

import dev.fatsanfatih.sympatheticattributes.api.attribute.LogicalAttributeDefinition;
import dev.fatsanfatih.sympatheticattributes.api.attribute.LogicalAttributeRegistry;
import dev.fatsanfatih.sympatheticattributes.common.source.DirectGrantService;

public final class SympatheticAttributesApi {
    private static final LogicalAttributeRegistry ATTRIBUTES = new LogicalAttributeRegistry();
    private static final DirectGrantService GRANTS = new DirectGrantService();

    private SympatheticAttributesApi() {}

    public static boolean registerLogicalAttribute(LogicalAttributeDefinition definition) { return ATTRIBUTES.register(definition); }
    public static LogicalAttributeRegistry attributes() { return ATTRIBUTES; }
    public static DirectGrantService grants() { return GRANTS; }
}
