/*
 * Version, build number and optional build date of an installed tool.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import kotlinx.datetime.LocalDateTime

data class InstalledToolInfo(
    val versionName: String,
    val buildNumber: String,
    val buildDateTime: LocalDateTime?,
)
