/*
 * Holds the inputs of the tool update footer: what's-new data, install progress, flags for showing
 * progress and the what's-new link, and an optional update.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

data class ToolUpdateFooterViewState(
    val whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState,
    val installProgress: InstallProgressViewState,
    val displayProgress: Boolean,
    val displayWhatsNewLink: Boolean,
    val toolName: String,
    val update: InstalledToolViewState.UpdateItem?,
)
