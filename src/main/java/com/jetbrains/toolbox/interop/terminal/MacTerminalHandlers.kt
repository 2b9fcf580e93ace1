package com.jetbrains.toolbox.interop.terminal

/**
 * Terminal handlers merged from macOS default and non-default app declarations.
 */
internal data class MacTerminalHandlers(
  val defaultHandlers: List<MacTerminalHandler>,
  val handlers: List<MacTerminalHandler>
)
