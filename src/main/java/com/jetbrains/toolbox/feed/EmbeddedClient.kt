/*
 * Serializable holder for an optional command string, null by default.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class EmbeddedClient(val command: String? = null)
