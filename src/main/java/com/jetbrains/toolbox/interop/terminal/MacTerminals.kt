package com.jetbrains.toolbox.interop.terminal

/**
 * Terminal apps offered by macOS for the command types run by this product.
 */
internal data class MacTerminals(
  val automatic: List<MacTerminalLaunch>,
  val selectable: List<MacTerminal>
)
