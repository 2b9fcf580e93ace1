/*
 * Wraps a read-only string-to-string map for key lookup, merging and value-based equality.
 */
package com.jetbrains.toolbox

class ParamMap(private val values: Map<String, String> = mapOf()) {
    fun get(key: String): String? {
        return values[key]
    }

    /**
     * Keys present in both maps take the value from other, so {a=1} merged with {a=2} gives a=2; a
     * new ParamMap is returned and this one is left as is.
     */
    fun merge(other: ParamMap): ParamMap {
        return ParamMap((this.values + other.values))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParamMap) return false

        if (values != other.values) return false

        return true
    }

    override fun hashCode(): Int {
        return values.hashCode()
    }
}
