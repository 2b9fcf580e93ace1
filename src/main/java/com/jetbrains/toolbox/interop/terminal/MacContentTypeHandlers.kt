/*
 * Bundle ids for one content type, plus an optional default.
 */
package com.jetbrains.toolbox.interop.terminal

internal data class MacContentTypeHandlers(
  val contentType: MacTerminalContentType,
  val defaultBundleId: String?,
  val bundleIds: List<String>,
)
