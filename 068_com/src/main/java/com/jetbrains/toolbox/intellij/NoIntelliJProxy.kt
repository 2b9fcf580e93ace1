/*
 * IntelliJPluginsProxy that never resolves local plugins, returning null for every feed item.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem

object NoIntelliJProxy : IntelliJPluginsProxy {
    override fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo? {
        return null
    }
}
