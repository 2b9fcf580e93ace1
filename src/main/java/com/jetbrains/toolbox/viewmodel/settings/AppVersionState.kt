package com.jetbrains.toolbox.viewmodel.settings

import kotlin.time.Instant

/**
 * The about card's version line: [toolboxVersion] is the build number shown, [buildDate] its
 * tooltip, and [systemInfo] (application name and version, OS, architecture) the text its copy
 * button puts on the clipboard.
 */
data class AppVersionState(
    val toolboxVersion: String,
    val buildDate: Instant,
    val systemInfo: String,
) {
    val buildNumber: String get() = toolboxVersion
    val buildTextToCopy: String get() = systemInfo
}
