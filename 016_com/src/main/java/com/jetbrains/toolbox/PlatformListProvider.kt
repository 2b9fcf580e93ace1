/*
 * Loads apps from the source, then scans them with the first matching platform scanner (Windows,
 * Mac, Linux), otherwise returns an empty list.
 */
package com.jetbrains.toolbox

open class PlatformListProvider(private val source: ScanSource) {
    open fun loadList(): List<InstalledApp> {
        val ret = source.load()
        return when {
            PlatformInfo.isWindows() -> VisualStudioInstaller().scan(ret)
            PlatformInfo.isMac() -> DirectoryScanner().scan(ret)
            PlatformInfo.isLinux() -> ToolboxPathScanner().scan(ret)
            else -> listOf()
        }
    }
}
