package com.jetbrains.toolbox

/**
 * A simple immutable class to store name/value pairs.
 */
public data class NameValuePair2(
    public val name: String,
    public val value: String
) {
    override fun hashCode(): Int = name.hashCode() * 31 + value.hashCode()

    override fun equals(other: Any?): Boolean =
        this === other || (other is NameValuePair2 && name == other.name && value == other.value)
}
