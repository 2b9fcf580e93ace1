package com.jetbrains.toolbox.interop.terminal

/**
 * macOS terminal together with the content type used to launch it.
 */
internal data class MacTerminalLaunch(
  val terminal: MacTerminal,
  val contentType: MacTerminalContentType
)
