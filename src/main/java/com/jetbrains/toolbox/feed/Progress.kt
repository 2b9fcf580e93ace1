package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Whether an additional install step shows progress, and the message it shows.
 */
@Serializable
data class Progress(val visible: Boolean = false, val message: String = "")
