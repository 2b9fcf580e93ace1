/*
 * Builds the installed-item list from source.items(), using a different scanner for Windows, macOS
 * and Linux and returning an empty list on any other platform.
 */
package com.jetbrains.toolbox

open class ItemListBuilder(private val source: ActionHandler) {

    open fun createItems(locals: AppContext): List<InstalledItem> = with(source.items()) {
        when {
            PlatformInfo.isWindowsOs() -> VisualStudioIntegration(locals).scan(this)
            PlatformInfo.isMacOs() -> TempDirCleaner(locals).scan(this)
            PlatformInfo.isLinuxOs() -> DesktopEntryCleaner(locals).scanLocations(this)
            else -> emptyList()
        }
    }
}
