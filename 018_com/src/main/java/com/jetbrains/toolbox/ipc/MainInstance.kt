package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ToolboxApplication

/** The instance that holds the start lock and answers the other instances' requests. */
interface MainInstance : IpcStartResult {
  /** Starts answering requests for [app], which handles the command lines of secondary instances. */
  fun startIpc(app: ToolboxApplication)
}
