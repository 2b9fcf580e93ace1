/*
 * Declares a one-method contract that turns a local feed item into plugin info, possibly null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem

interface IntelliJPluginsProxy {
    fun resolveLocalPlugins(local: LocalFeedItem): IntelliJPluginsProxyInfo?
}
