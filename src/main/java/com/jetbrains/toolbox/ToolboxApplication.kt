package com.jetbrains.toolbox

import org.koin.core.Koin

/**
 * The running application as the single-instance IPC sees it: its container, and the handler for
 * the command line a second start of the program hands over.
 */
interface ToolboxApplication {
  val koin: Koin

  /**
   * Handles the arguments of a second instance ([isAgent]: it was started by the Toolbox Agent);
   * the answer goes back to that instance, which exits with its code.
   */
  fun handleMessageFromSecondInstance(isAgent: Boolean, vararg args: String): CommandLineResult
}
