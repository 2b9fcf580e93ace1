package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState

/**
 * Only this module can construct it; the views read every field.
 */
data class WhatsNewInInstalledToolUiState internal constructor(
    val toolName: String,
    val toolId: ToolId,
    val build: BuildNumber,
    val whatsNew: WhatsNew?,
    val footer: ToolUpdateFooterViewState?,
    val displayFooter: Boolean,
)
