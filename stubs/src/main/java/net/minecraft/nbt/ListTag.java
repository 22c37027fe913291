// Stand-in for Minecraft's ListTag: only what this project calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }
    public int getElementType() { return list.isEmpty() ? 0 : list.get(0).getId(); }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    /**
     * Unlike Minecraft, which throws on a mismatch, this stub does not check that the element's
     * type matches the list's.
     */
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag t ? t : new CompoundTag();
    }

    @Override public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.copy());
        return copy;
    }
}
