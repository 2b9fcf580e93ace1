/*
 * Declares a suspending download of a zipped plugin from a URL, with an optional checksum.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import okhttp3.HttpUrl

interface IntelliJPluginDownloader {

    suspend fun downloadZippedPlugin(url: HttpUrl, pluginId: PluginId, checksum: String?): PluginDownloadResult
}
