/*
 * Chooses a platform-specific plugin scanner and runs it over the paths from the ProviderSource.
 */
package com.jetbrains.toolbox

open class ProviderSelector(private val source: ProviderSource) {

    open fun findProviders(): List<ChannelInfo2> {
        val paths = source.getPaths()
        // Windows, macOS and Linux are checked in that order, and any other platform gets an empty
        // list.
        return if (CurrentPlatform.isWindows()) {
            VisualStudioIntegration().scanPlugins(paths)
        } else if (CurrentPlatform.isMac()) {
            DirectoryScanner().scanPlugins(paths)
        } else if (CurrentPlatform.isLinux()) {
            ListedPathScanner().scanPlugins(paths)
        } else {
            emptyList()
        }
    }

}
