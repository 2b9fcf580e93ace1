/*
 * Outcome of a plugin download: a saved file with an optional ETag, an error message, or
 * NotModified.
 */
package com.jetbrains.toolbox.enterprise.plugins

import okio.Path

sealed class EnterprisePluginDownloadResult {

  data class Success(val path: Path, val eTag: String?) : EnterprisePluginDownloadResult()

  data class Error(val message: String) : EnterprisePluginDownloadResult()

  data object NotModified : EnterprisePluginDownloadResult()
}
