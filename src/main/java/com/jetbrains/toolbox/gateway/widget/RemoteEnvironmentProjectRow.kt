package com.jetbrains.toolbox.gateway.widget

import com.jetbrains.toolbox.platform.image.internal.Image

/**
 * Render-ready projection of a single recent-project entry.
 *
 *  - [id] identifies the row.
 *  - [name] is the project name.
 *  - [secondaryText] shows as a second line.
 *  - [icon] is the project tile.
 *  - [toolIcon] is an optional tool icon.
 *  - [onOpen] opens this project when invoked.
 */
data class RemoteEnvironmentProjectRow(
    val id: String,
    val name: String,
    val secondaryText: String?,
    val icon: RemoteEnvironmentProjectIcon,
    val toolIcon: Image?,
    val isOpening: Boolean,
    val onOpen: () -> Unit,
)
