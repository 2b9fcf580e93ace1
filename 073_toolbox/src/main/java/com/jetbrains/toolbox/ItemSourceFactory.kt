/*
 * Picks the scanner for the current operating system and parses the host provider's items with it.
 * An unrecognised OS yields an empty list.
 */
package com.jetbrains.toolbox

open class ItemSourceFactory(private val hostProvider: FeedSource) {
  open fun createItems(locals: ChannelFactory2): List<InstalledItem> {
    val list = hostProvider.items

    // Windows is checked first, then Mac, then Linux.
    return when {
      PlatformInfo2.isWindows -> RegistryToolScanner(locals).parseFeed(list)
      PlatformInfo2.isMac -> ToolboxScanner(locals).parseFeed(list)
      PlatformInfo2.isLinux -> DesktopEntryCleaner(locals).parseFeed(list)
      else -> emptyList()
    }
  }
}
