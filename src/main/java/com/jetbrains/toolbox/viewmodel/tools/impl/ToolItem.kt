package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.platform.tools.ToolId

/** One installed tool of a subscription, as ToolStateManager.subscriptionOverview lists them. */
data class ToolItem(val toolId: ToolId)
