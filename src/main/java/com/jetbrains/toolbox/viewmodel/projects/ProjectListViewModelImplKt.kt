package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.impl.release
import com.jetbrains.toolbox.viewmodel.tools.impl.toToolStatus
import kotlinx.coroutines.flow.StateFlow

/**
 * This is a display-only state: no update, no build shown, no note or notice, and no local counterpart
 * needed.
 */
fun ToolDescription.toViewState(i18n: StateFlow<I18n>): InstalledToolViewState.ToolDescriptionViewState {
    // The release found for this description supplies the channel version shown.
    val release = release()
    return InstalledToolViewState.ToolDescriptionViewState(
        status = toToolStatus(i18n),
        version = release.toVersionViewState(),
        updateVersion = null,
        showBuild = false,
        versionNote = null,
        notice = null,
        localCounterpartStatus = InstalledToolViewState.LocalCounterpartStatus.NotNeeded,
        revisionInfo = this.revisionInfo
    )
}
