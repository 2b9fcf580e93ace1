package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * toolId is private, yet it still counts in equals, hashCode and toString.
 */
data class AvailableToolMetaViewState(

    private val toolId: ToolId,

    val toolName: String,

    val icon: ImageId?,

    val toolOverview: ToolOverviewViewState,

    val install: ToolInstallViewState?
)
