package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.impl.release
import com.jetbrains.toolbox.viewmodel.tools.impl.toToolStatus
import kotlinx.coroutines.flow.StateFlow

/**
 * This is a display-only state with no action, id or error, not running, and no local counterpart
 * needed.
 */
fun ToolDescription.toViewState(i18n: StateFlow<I18n>): InstalledToolViewState.ToolDescriptionViewState {
    // The release found for this description supplies the channel version shown.
    val release = release(this)
    return InstalledToolViewState.ToolDescriptionViewState(
        displayToolStatus = toToolStatus(i18n),
        channelInformation = release.toVersionViewState(),
        action = null,
        isActionRunning = false,
        error = null,
        id = null,
        localCounterpartStatus = InstalledToolViewState.LocalCounterpartStatus.NotNeeded,
        revisionInfo = this.revisionInfo
    )
}
