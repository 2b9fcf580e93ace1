package com.jetbrains.toolbox

open class RendererSelector(private val config: FeedSource) {
    open fun selectItems(locals: ChannelLocator): List<InstalledTool> {
        val list = config.items
        return when {
            Settings.isWindowsOs ->{
                VisualStudioScanner(locals).collectItems(list)
            }
            Settings.isMacOs ->{
                DesktopDirectoryCleaner(locals).collectItems(list)
            }
            Settings.isLinuxOs ->{
                DesktopEntryCleaner(locals).collectItems(list)
            }
            else -> {
                emptyList()
            }
        }
    }
}
