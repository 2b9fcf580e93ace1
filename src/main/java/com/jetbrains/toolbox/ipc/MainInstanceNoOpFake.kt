package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.log.BootstrapLogger

/**
 * The main instance where the platform has no Unix domain sockets: it runs, but no other instance
 * can reach it.
 */
class MainInstanceNoOpFake(private val logger: BootstrapLogger) : MainInstance {
  override fun startIpc(app: ToolboxApplication) {
    logger.warn("IPC is not available, messages from other instances will not be received")
  }
}
