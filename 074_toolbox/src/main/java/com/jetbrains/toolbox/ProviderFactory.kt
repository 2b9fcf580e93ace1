/*
 * Gets the tool list from ItemListSource and passes it to the Windows, macOS or Linux handler,
 * checked in that order. The handler turns the list into AppItems, and any other platform gets an
 * empty list.
 */
package com.jetbrains.toolbox

open class ProviderFactory(private val sourceProvider: ItemListSource) {
    open fun createProviders(locals: ChannelFactory): List<AppItem> {
        val sources = sourceProvider.getTools()
        // Hand the tools to the handler for the current operating system
        return when {
            PlatformEnvironment.instance.isWindows() -> CleanupTask(locals).collectItems(sources)
            PlatformEnvironment.instance.isMac() -> StaleFileScanner(locals).collectItems(sources)
            PlatformEnvironment.instance.isLinux() -> FileCleanupTask(locals).collectItems(sources)
            else -> emptyList()
        }
    }
}
