/*
 * Kinds of installation history action, serialized as lowercase names through SerialName rather
 * than the constant names.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class HistoryAction {
    @SerialName("install")
    Install,
    @SerialName("update")
    Update,
    @SerialName("rollback")
    Rollback,
    @SerialName("downgrade")
    Downgrade,
}
