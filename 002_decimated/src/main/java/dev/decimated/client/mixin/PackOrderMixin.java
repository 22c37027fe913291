/*
 * Reorders the selected resource pack list after PackRepository rebuilds it. Packs are split into
 * the last_days pack, packs that BuiltInPacks.isDecimatedAssets accepts, and all others, then
 * reassembled with last_days after vanilla and the asset packs at the end.
 */
package dev.decimated.client.mixin;

import com.google.common.collect.ImmutableList;

import dev.decimated.client.update.BuiltInPacks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Places the last_days pack right after vanilla and moves Decimated's asset
 * packs to the end of the selected list.
 */
@Mixin(PackRepository.class)
public abstract class PackOrderMixin {

    @Inject(method = "rebuildSelected", at = @At("RETURN"), cancellable = true)
    private void decimated$order(Collection<String> state, CallbackInfoReturnable<List<Pack>> cir) {
        List<Pack> packs = cir.getReturnValue();
        Pack lastDays = null;
        List<Pack> decimated = new ArrayList<>();
        List<Pack> rest = new ArrayList<>();
        for (Pack pack : packs) {
            if (pack.getId().equals("decimated/last_days")) {
                lastDays = pack;
            } else if (BuiltInPacks.isDecimatedAssets(pack.getId())) {
                decimated.add(pack);
            } else {
                rest.add(pack);
            }
        }
        // Without last_days the rebuilt list is returned untouched, even when asset packs are
        // present.
        if (lastDays == null) return;

        int vanilla = -1;
        for (int i = 0; i < rest.size(); i++) {
            if (rest.get(i).getId().equals("vanilla")) vanilla = i;
        }
        // With no vanilla entry, vanilla stays -1 and last_days goes to index 0; e.g. rest
        // [vanilla, modA] and decimated [d1] give [vanilla, last_days, modA, d1].
        rest.add(vanilla + 1, lastDays);
        rest.addAll(decimated);
        cir.setReturnValue(ImmutableList.copyOf(rest));
    }
}
