/*
 * Contract for writing a tool's .desktop file while keeping customized entries, and for reporting
 * other .desktop files that share its StartupWMClass.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import okio.Path

interface DotDesktopAccessor {
    fun ensureDotDesktopFile(
        dotDesktopFilePath: Path,
        updatedDotDesktopEntries: Map<String, String>,
        customizableEntries: Map<String, String> = emptyMap()
    ): Map<String, String>

    fun checkConflictingDesktopFiles(
        dotDesktopFilePath: Path,
        startupWmClass: String
    )
}
