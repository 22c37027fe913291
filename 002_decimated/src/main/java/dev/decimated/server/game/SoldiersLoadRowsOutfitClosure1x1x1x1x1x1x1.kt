package dev.decimated.server.game

import com.google.gson.reflect.TypeToken

/** Gson type token for a soldier's outfit map. */
class SoldiersLoadRowsOutfitClosure1x1x1x1x1x1x1 internal constructor() : TypeToken<Map<String, String>>()
