package dev.decimated.server.game

import com.google.gson.reflect.TypeToken

/** Gson type token for a soldier's settings map. */
class SoldiersLoadRowsSettingsClosure1x1x1x1x1x1x1 internal constructor() : TypeToken<Map<String, Double>>()
