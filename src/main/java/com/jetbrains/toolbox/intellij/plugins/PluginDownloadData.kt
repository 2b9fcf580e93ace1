/*
 * Holds one plugin's download request: id, URL, and optional source, ETag and redirect flag.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import okhttp3.HttpUrl

data class PluginDownloadData(
    val pluginId: PluginId,
    val url: HttpUrl,
    val source: String? = null,
    val eTag: String? = null,
    val isRedirect: Boolean = false,
)
