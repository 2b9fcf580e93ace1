package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.manager.DialogManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Gives each environment one [ToolboxSshPromptHandlerImpl], shared by all SSH connections to it, so its
 * dialogs and stored passwords stay per environment.
 */
class ToolboxSshPromptHandlerFactory(
  private val devEnvironmentManager: DevEnvironmentManager,
  private val dialogManager: DialogManager,
  private val passwordStore: SshPasswordStore,
) {
  private val handlers = ConcurrentHashMap<DevEnvironmentId, ToolboxSshPromptHandlerImpl>()

  fun getOrCreate(devEnvironmentId: DevEnvironmentId): ToolboxSshPromptHandlerImpl =
    handlers.computeIfAbsent(devEnvironmentId) { ToolboxSshPromptHandlerImpl(it, devEnvironmentManager, dialogManager, passwordStore) }
}
