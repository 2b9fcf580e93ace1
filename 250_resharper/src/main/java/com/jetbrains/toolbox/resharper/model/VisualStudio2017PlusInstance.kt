package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import okio.Path

/**
 * An install of Visual Studio 2017+
 */
data class VisualStudio2017PlusInstance(
    val instanceId: String,
    val displayName: String,
    private val version: String,
    val buildNumber: BuildNumber,
    val installPath: Path,
)
