package com.syvalin.analyzer.engine

import android.content.Context
import org.json.JSONObject

/**
 * Shared runtime source toggles. The source of truth is the asset
 * analyzer_config.json. Fail-open: if the file is missing or a key is absent,
 * the source is enabled and visible.
 */
object AppConfig {

    private const val ASSET_NAME = "analyzer_config.json"

    private data class SourceFlags(val enabled: Boolean, val visible: Boolean)

    @Volatile
    private var cache: Map<String, SourceFlags>? = null

    /**
     * The first call parses the asset and later calls reuse the map. Two threads racing here may
     * both parse the same file, and either result is equivalent.
     */
    private fun flags(context: Context): Map<String, SourceFlags> {
        cache?.let { return it }
        val map = HashMap<String, SourceFlags>()
        try {
            val text = context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
            val sources = JSONObject(text).optJSONObject("sources") ?: JSONObject()
            val keys = sources.keys()
            while (keys.hasNext()) {
                val id = keys.next()
                // An entry that is not a JSON object is skipped, so that source falls back to
                // enabled and visible.
                val entry = sources.optJSONObject(id) ?: continue
                map[id] = SourceFlags(
                    enabled = entry.optBoolean("enabled", true),
                    visible = entry.optBoolean("visible", true)
                )
            }
        } catch (_: Exception) {
            // fail-open: no config -> everything on
        }
        // This is cached even after a failed read, so an empty map (everything on) stays in effect
        // until resetCache.
        cache = map
        return map
    }

    /** May this source FIRE (false = muted: never alerts, never surfaced). */
    fun enabled(context: Context, sourceId: String): Boolean =
        flags(context)[sourceId]?.enabled ?: true

    /** May this source's findings be SHOWN (false = fires silently). */
    fun visible(context: Context, sourceId: String): Boolean =
        flags(context)[sourceId]?.visible ?: true

    /** Drop the cache. */
    fun resetCache() {
        cache = null
    }
}
