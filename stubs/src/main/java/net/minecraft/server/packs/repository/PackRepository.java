// Stand-in for Minecraft's PackRepository: only what this project calls.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The packs on offer by id, and which are selected, in order. */
public class PackRepository {
    public final Map<String, Pack> available = new LinkedHashMap<>();
    private List<Pack> selected = new ArrayList<>();

    public Collection<String> getSelectedIds() {
        List<String> ids = new ArrayList<>();
        for (Pack pack : selected) ids.add(pack.getId());
        return ids;
    }

    public void setSelected(Collection<String> ids) {
        selected = rebuildSelected(ids);
    }

    /** The packs named by [ids] that are on offer, then the required ones not named. */
    private List<Pack> rebuildSelected(Collection<String> ids) {
        List<Pack> packs = new ArrayList<>();
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null && !packs.contains(pack)) packs.add(pack);
        }
        for (Pack pack : available.values()) if (pack.isRequired() && !packs.contains(pack)) packs.add(pack);
        return List.copyOf(packs);
    }
}
