/*
 * Immutable record pairing a shortcut name and value with an enabled flag.
 */
package com.jetbrains.toolbox

data class ShortcutEntry(
    val name: String,
    val value: String,
    val enabled: Boolean,
)
