/*
 * Contract for fetching a zipped plugin by URL, token and optional ETag.
 */
package com.jetbrains.toolbox.enterprise.plugins

import okhttp3.HttpUrl

interface EnterprisePluginDownloader {
  suspend fun downloadZippedPlugin(url: HttpUrl, token: String, eTag: String?): EnterprisePluginDownloadResult
}
