/*
 * Holds tool update and integration preferences as an immutable value that kotlinx.serialization
 * reads and writes under snake_case keys.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key missing from decoded input takes the default shown, so partial settings still decode,
 * and edits go through copy() because every property is val.
 */
@Serializable
data class ToolsSettings(
    @SerialName("update_all_automatically")
    val updateAllAutomatically: Boolean = false,
    @SerialName("limit_update_parallelism")
    val limitUpdateParallelism: Boolean = false,
    @SerialName("update_parallelism_limit")
    val updateParallelismLimit: Int = 2,
    @SerialName("create_file_associations")
    val createFileAssociations: Boolean = true,
    @SerialName("create_start_menu_shortcuts")
    val createStartMenuShortcuts: Boolean = true,
    @SerialName("localize_tools")
    val localizeTools: Boolean = false
)
