/*
 * Installation data as reported by the Visual Studio 2017+ enumerator, before any hive entries are
 * derived from it.
 */
package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import okio.Path

data class VisualStudio2017PlusInstance(
    val instanceId: String,
    val displayName: String,
    val version: String,
    val buildNumber: BuildNumber,
    val installPath: Path
)
