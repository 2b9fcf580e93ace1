/*
 * Models the outcome of a plugin download: success with an optional path and eTag, a verification
 * failure, an error with a message, or not modified. A success built with the cleaner is
 * registered with it on construction.
 */
package com.jetbrains.toolbox.intellij.plugins

import okio.Path

sealed class PluginDownloadResult {
    data class Success(val path: Path?, val eTag: String?) : PluginDownloadResult() {
        /** The cleaner deletes [path] once this result is no longer reachable. */
        constructor(path: Path?, eTag: String?, cleaner: ToolPluginOrphanedBinariesCleaner) : this(path, eTag) {
            cleaner.register(this)
        }
    }
    data object VerificationError : PluginDownloadResult()
    data class Error(val message: String) : PluginDownloadResult()
    data object NotModified: PluginDownloadResult()
}
