package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import kotlinx.coroutines.flow.StateFlow

/**
 * The cached frontends (JetBrains Client installations) of remote tools, and their deletion.
 */
interface FrontendToolCleanupViewModel {
    val state: StateFlow<FrontendToolCleanupViewState>

    fun deleteFrontendTool(tool: FrontendToolCleanupViewState.FrontendTool, eventGenerator: UIGenerator)

    fun deleteAllFrontendTools(eventGenerator: UIGenerator)
}
