/*
 * Wraps a private string map: getValue looks up keys and returns null when one is absent, merge
 * builds a new instance from both maps, and equality and hash follow the map contents.
 */
package com.jetbrains.toolbox

import kotlin.b.qq

class PropertyMap(private val entries: Map<String, String> = qq.a()) {

    fun getValue(key: String): String? = entries[key]

    fun merge(other: PropertyMap): PropertyMap = PropertyMap(qq.a(entries, other.entries))

    override fun hashCode(): Int = entries.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PropertyMap) return false
        return entries == other.entries
    }
}
