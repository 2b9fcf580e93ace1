package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * The state of an available tool's overview screen.
 */
data class AvailableToolMetaViewState(

    val toolId: ToolId,

    val toolName: String,

    val icon: ImageId?,

    val toolOverview: ToolOverviewViewState,

    val install: ToolInstallViewState?
)
