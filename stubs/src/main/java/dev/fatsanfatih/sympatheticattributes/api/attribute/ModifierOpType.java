// Stand-in for SympatheticAttributes' ModifierOpType: the three vanilla modifier operations.
package dev.fatsanfatih.sympatheticattributes.api.attribute;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public enum ModifierOpType {
    ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL;

    public AttributeModifier.Operation vanilla() {
        return AttributeModifier.Operation.valueOf(name());
    }
}
