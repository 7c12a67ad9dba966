// Stand-in for SympatheticAttributes' LogicalAttributeDefinition: a named attribute backed by a vanilla attribute.
package dev.fatsanfatih.sympatheticattributes.api.attribute;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

public record LogicalAttributeDefinition(ResourceLocation id, UnitType unit, LogicalAttributeCategory category,
                                         Supplier<Holder<Attribute>> customBacking, ModifierOpType recommendedOp,
                                         double defaultValue, double minValue, double maxValue, boolean syncedToClient,
                                         String nameKey, String descKey) {
    /** The attribute that grants of this logical attribute modify. */
    public Holder<Attribute> backing() { return customBacking.get(); }

    public static Builder builder(ResourceLocation id, UnitType unit) { return new Builder(id, unit); }

    public static final class Builder {
        private final ResourceLocation id;
        private final UnitType unit;
        private LogicalAttributeCategory category = LogicalAttributeCategory.UTILITY;
        private Supplier<Holder<Attribute>> backing;
        private ModifierOpType recommendedOp = ModifierOpType.ADD_VALUE;
        private double defaultValue;
        private double minValue = -Double.MAX_VALUE;
        private double maxValue = Double.MAX_VALUE;
        private boolean syncedToClient;
        private String nameKey;
        private String descKey;

        private Builder(ResourceLocation id, UnitType unit) {
            this.id = id;
            this.unit = unit;
        }

        public Builder category(LogicalAttributeCategory category) { this.category = category; return this; }
        public Builder customBacking(Supplier<Holder<Attribute>> backing) { this.backing = backing; return this; }
        public Builder recommendedOp(ModifierOpType op) { this.recommendedOp = op; return this; }
        public Builder defaultValue(double value) { this.defaultValue = value; return this; }
        public Builder safeRange(double min, double max) { this.minValue = min; this.maxValue = max; return this; }
        public Builder syncedToClient(boolean synced) { this.syncedToClient = synced; return this; }
        public Builder nameKey(String key) { this.nameKey = key; return this; }
        public Builder descKey(String key) { this.descKey = key; return this; }

        /** The stand-in only has custom-backed attributes, so a backing is required. */
        public LogicalAttributeDefinition build() {
            Objects.requireNonNull(backing, "customBacking");
            return new LogicalAttributeDefinition(id, unit, category, backing, recommendedOp, defaultValue, minValue, maxValue,
                    syncedToClient, nameKey, descKey);
        }
    }
}
