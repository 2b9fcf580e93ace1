/*
 * Immutable dialog choice; as a data class it gets value-based equals, hashCode and copy.
 */
package com.jetbrains.toolbox

data class DialogOption(
    val id: String,
    val title: String,
    val cancelable: Boolean
)
