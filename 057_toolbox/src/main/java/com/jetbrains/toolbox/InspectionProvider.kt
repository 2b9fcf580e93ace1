/*
 * Picks a platform scanner from the Settings OS checks, tested in the order Windows, Mac, Linux,
 * and runs it over the feed items from context. Any other OS yields an empty list.
 */
package com.jetbrains.toolbox

open class InspectionProvider(private val context: FeedListSource) {
    open fun createInspections(locals: PathResolver): List<ToolboxItem> {
        val fixes = context.items
        return when {
            Settings.instance.isWindows() -> RegistryCleanupTask(locals).scanRemoteFeed(fixes)
            Settings.instance.isMac() -> DesktopEntryScanner(locals).scanRemoteFeed(fixes)
            Settings.instance.isLinux() -> DesktopEntryCleanupTask(locals).scanRemoteFeed(fixes)
            else -> emptyList()
        }
    }
}
