/*
 * Immutable string map with lookup and merge; equality and hash follow the map's contents.
 */
package com.jetbrains.toolbox

class PropertyBag(private val values: Map<String, String> = emptyMap()) {

    fun getProperty(key: String): String? = values[key]

    /**
     * On duplicate keys the value from other wins.
     */
    fun merge(other: PropertyBag): PropertyBag = PropertyBag(values + other.values)

    override fun hashCode(): Int = values.hashCode()

    override fun equals(other: Any?): Boolean = if (this === other) true else other is PropertyBag && values == other.values
}
