/*
 * Holds per-project settings as an immutable serializable value; every field has a default, so
 * keys missing from stored data decode to false, an empty string or null.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property favoriteImportedToDaemon is stored under the key favorite_imported, so renaming the
 * property keeps existing stored data readable.
 */
@Serializable
data class ProjectSettings(
    val favorite: Boolean = false,
    @SerialName("favorite_imported")
    val favoriteImportedToDaemon: Boolean = false,
    val hidden: String = "",
    val hiddenFromRecents: String = "",
    val newOpen: ChannelId? = null,
    val launchMethod: String? = null,

    ) {
    enum class HiddenFrom {
        Environment,
        Recents,
    }
}
