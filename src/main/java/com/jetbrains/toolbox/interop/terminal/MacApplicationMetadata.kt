/*
 * Holds a macOS application's bundle id, optional display name and shell content types.
 */
package com.jetbrains.toolbox.interop.terminal

internal data class MacApplicationMetadata(
  val bundleId: String,
  val displayName: String?,
  val shellContentTypes: Set<MacTerminalContentType>,
)
