/*
 * Abstracts macOS lookups: handlers per content type, metadata by bundle id, and opening files.
 */
package com.jetbrains.toolbox.interop.terminal

import java.nio.file.Path

internal interface MacApplicationWorkspace {
  fun findHandlers(contentType: MacTerminalContentType): MacContentTypeHandlers
  fun findApplication(bundleId: String): MacApplicationMetadata?
  suspend fun openFile(bundleId: String, path: Path): MacOpenResult
}
