package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * A tool that a feed item replaces, with the message shown for it.
 */
@Serializable
data class SupersededApplication(val id: ApplicationType, val message: String = "") {
    /** The superseded tool's id under the name the tool model uses. */
    val toolId: ApplicationType
        get() = id
}
