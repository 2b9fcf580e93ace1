/*
 * Serializable data record holding one non-null string key and its string value.
 */
package com.jetbrains.toolbox.serialization

@kotlinx.serialization.Serializable
data class StringPair(
    val key: String,
    val value: String
)
