/*
 * Immutable value pairing a link's type and name with its URL, all as non-null strings.
 */
package com.jetbrains.toolbox.platform.tools.available

data class AvailableLink(
    val type: String,
    val name: String,
    val url: String
)
