// Stand-in for NeoForge's LootModifier: only what this project calls.
package net.neoforged.neoforge.common.loot;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootModifier implements IGlobalLootModifier {
    protected final LootItemCondition[] conditions;
    private final Predicate<LootContext> combined;

    protected LootModifier(LootItemCondition[] conditions) {
        this.conditions = conditions;
        this.combined = ctx -> {
            for (LootItemCondition c : conditions) if (!c.test(ctx)) return false;
            return true;
        };
    }

    /** A list of loot conditions; no condition type is served here, so only an empty list reads. */
    public static final Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = new Codec<LootItemCondition>() {
        // Encoding fails for every condition, so only a modifier with an empty conditions array
        // can be written back out, unlike NeoForge, whose conditions codec encodes real loot
        // conditions.
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LootItemCondition input) { return DataResult.error(() -> "No loot condition types"); }
        @Override public <T> DataResult<LootItemCondition> parse(DynamicOps<T> ops, T input) { return DataResult.error(() -> "No loot condition types: " + input); }
    }.listOf().xmap(list -> list.toArray(LootItemCondition[]::new), java.util.List::of);

    /** The conditions field, to start a modifier's record codec with. */
    public static <T extends LootModifier> Products.P1<RecordCodecBuilder.Mu<T>, LootItemCondition[]> codecStart(RecordCodecBuilder.Instance<T> instance) {
        return new Products.P1<>("conditions", LOOT_CONDITIONS_CODEC, (T lm) -> lm.conditions);
    }

    @Override public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        return combined.test(context) ? doApply(generatedLoot, context) : generatedLoot;
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
