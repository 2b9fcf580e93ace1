/*
 * Loads external resources for the UI by fetching each URI through a new download-manager session,
 * with a maximum size of 5,000,000 passed along.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult

import org.jetbrains.crystal.ExternalResourceLoader

class ResourceLoader(private val downloadManager: DownloadManager) : ExternalResourceLoader {
  override suspend fun load(uri: String): ByteArray? {
    val session = downloadManager.createSession()

    val maxSize = 5000000L
    val (result, data) = session.getAsync(uri, maxSize, ActionProgress(0, notr("")))

    // Any other download result gives an empty array instead of null.
    return when (result) {
      is DownloadResult.Downloaded, is DownloadResult.NotModified -> data
      else -> ByteArray(0)
    }
  }
}
