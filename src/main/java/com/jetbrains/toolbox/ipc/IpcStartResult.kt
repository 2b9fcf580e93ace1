package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ToolboxApplication

/**
 * What settling the single instance gives: this process is the main instance (it serves the
 * others) or a secondary one (it hands its command line over).
 */
sealed interface IpcStartResult

interface MainInstance : IpcStartResult {
  /** Starts answering the secondary instances, for [app] and as long as its container lives. */
  fun startIpc(app: ToolboxApplication)
}
