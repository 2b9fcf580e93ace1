/*
 * Serializable holder for a list of names, stored under the key used_names.
 */
package com.jetbrains.toolbox.datamodel

/**
 * When used_names is absent from the input, decoding yields an empty list.
 */
@kotlinx.serialization.Serializable
data class CustomNamesModel(@kotlinx.serialization.SerialName("""used_names""") val usedNames: List<String> = listOf())
