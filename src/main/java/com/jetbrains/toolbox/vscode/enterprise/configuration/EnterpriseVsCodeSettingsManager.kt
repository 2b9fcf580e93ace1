package com.jetbrains.toolbox.vscode.enterprise.configuration

import com.jetbrains.toolbox.common.extensions.headTail
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Merge this JSON object with the given maps, later ones taking precedence
 */
fun JsonObject.mergeWith(others: Iterable<Map<String, JsonElement>>): JsonObject {
    val result = this.toMutableMap()

    others.forEach { newContent ->
        result.overwriteWith(newContent)
    }

    return JsonObject(result)
}

/**
 * Override entries into a MutableMap JsonElement structure
 */
private fun MutableMap<String, JsonElement>.overwriteWith(newContent: Map<String, JsonElement>) {
    newContent.entries.forEach { (key, value) ->
        val current = this[key]
        // Two objects merge key by key recursively, e.g. {"a":{"x":1}} with {"a":{"y":2}} gives
        // {"a":{"x":1,"y":2}}; any other pair is replaced outright.
        if (current is JsonObject && value is JsonObject) {
            this[key] = current.mergeWith(listOf(value))
        } else {
            this[key] = value
        }
    }
}

/**
 * Insert an entry into a JSON map structure
 */
fun MutableMap<String, JsonElement>.overwriteWithEntry(path: List<String>, content: JsonElement) {
    if (path.size == 1) {
        this[path.single()] = content
    } else {
        val (head, tail) = path.headTail()!!
        val current = this[head]
        // A missing or non-object value at this key is dropped and replaced by a new object.
        val currentMap = (current as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        currentMap.overwriteWithEntry(tail, content)
        this[head] = JsonObject(currentMap)
    }
}

/**
 * Extract the actual entries of a JsonObject
 */
internal fun JsonObject.toEntries(prefix: List<String> = emptyList()): Sequence<SettingEntry> = sequence {
    // Flattens nested objects into paths, e.g. {"a":{"b":1}} yields one entry (["a","b"], 1); an
    // empty nested object yields nothing.
    this@toEntries.entries.forEach { (key, value) ->
        val newPrefix = prefix + key
        if (value is JsonObject) {
            yieldAll(value.toEntries(newPrefix))
        } else {
            yield(SettingEntry(newPrefix, value))
        }
    }
}
