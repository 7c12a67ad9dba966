// Stand-in for Minecraft's ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    final List<Tag> elements = new ArrayList<>();

    /**
     * Mixed tag types are accepted here; Minecraft throws when the type differs from the list's.
     */
    public boolean add(Tag tag) { return elements.add(tag); }
    public int size() { return elements.size(); }
    public boolean isEmpty() { return elements.isEmpty(); }
    public CompoundTag getCompound(int index) { return index >= 0 && index < size() && elements.get(index) instanceof CompoundTag c ? c : new CompoundTag(); }

    int elementType() { return !elements.isEmpty() && elements.getFirst() instanceof CompoundTag ? TAG_COMPOUND : 9; }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        elements.forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    @Override public boolean equals(Object other) { return other instanceof ListTag list && list.elements.equals(elements); }
    @Override public int hashCode() { return elements.hashCode(); }
    @Override public String toString() { return elements.toString(); }
}
