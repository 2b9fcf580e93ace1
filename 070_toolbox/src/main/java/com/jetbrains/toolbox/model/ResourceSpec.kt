/*
 * Holds a serializable resource description whose values are rewritten by plain string
 * substitution; mappings grow through copies rather than mutation.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class ResourceSpec(
    val base: String = "",
    private val values: List<String> = emptyList(),
    val option: CacheOptions? = null,
    val mappings: Map<String, String> = emptyMap(),
) {
    /**
     * Uses the given map, not the stored field, applying its pairs in iteration order; with {a→b,
     * b→c} the value "a" becomes "b" and then "c".
     */
    fun applyMappings(mappings: Map<String, String>): List<String> {
        return values.map { v ->
            mappings.entries.fold(v) { s, (k, vv) -> s.replace(k, vv) }
        }
    }
    
    operator fun plus(p: Pair<String, String>): ResourceSpec {
        return copy(mappings = mappings + p)
    }
    
    fun withMappings(map: Map<String, String>): ResourceSpec {
        return copy(mappings = mappings + map)
    }
}
