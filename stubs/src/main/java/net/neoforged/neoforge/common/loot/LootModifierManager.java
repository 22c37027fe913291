// Stand-in for NeoForge's LootModifierManager: only what this project calls.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The global loot modifiers the data names, read once: each {@code data/neoforge/loot_modifiers/global_loot_modifiers.json}
 * on the class path lists modifier ids (its {@code replace} drops the ones listed before it); each id's
 * {@code data/<namespace>/loot_modifiers/<path>.json} is decoded by the codec registered under its {@code type}.
 */
public final class LootModifierManager {
    private static List<IGlobalLootModifier> modifiers;

    private LootModifierManager() {}

    public static synchronized List<IGlobalLootModifier> getAllLootMods() {
        // The list is built once, on the first call, from class-path resources and then returned
        // as is on every later call, unlike NeoForge, which reads its global loot modifiers again
        // from the data packs on each resource reload.
        if (modifiers != null) return modifiers;
        modifiers = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(LootModifierManager.class.getClassLoader().getResources("data/neoforge/loot_modifiers/global_loot_modifiers.json"))) {
                JsonObject list;
                try (InputStream in = url.openStream()) {
                    list = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                if (list.has("replace") && list.get("replace").getAsBoolean()) ids.clear();
                for (JsonElement id : list.getAsJsonArray("entries")) ids.add(id.getAsString());
            }
            for (String id : ids) {
                ResourceLocation name = ResourceLocation.parse(id);
                URL file = LootModifierManager.class.getClassLoader().getResource("data/" + name.getNamespace() + "/loot_modifiers/" + name.getPath() + ".json");
                if (file == null) {
                    LogUtils.getLogger().warn("No loot modifier file for {}", id);
                    continue;
                }
                JsonObject json;
                try (InputStream in = file.openStream()) {
                    json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                MapCodec<? extends IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(ResourceLocation.parse(json.get("type").getAsString()));
                if (codec == null) LogUtils.getLogger().warn("Unknown loot modifier type {} in {}", json.get("type"), id);
                else codec.codec().parse(JsonOps.INSTANCE, json).resultOrPartial(error -> LogUtils.getLogger().warn("Couldn't read loot modifier {}: {}", id, error))
                        .ifPresent(modifiers::add);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return modifiers;
    }
}
