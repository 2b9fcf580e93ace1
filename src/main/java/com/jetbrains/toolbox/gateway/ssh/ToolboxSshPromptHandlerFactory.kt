/*
 * Caches prompt handlers in a concurrent map keyed by environment id. The first getOrCreate for an
 * id builds the handler from the shared manager, dialog manager and password store; later calls
 * return that same handler.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.openssh.SshPromptHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one [ToolboxSshPromptHandlerImpl] per environment, so every connection of an environment shares its
 * open authentication dialogs.
 */
class ToolboxSshPromptHandlerFactory(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val dialogManager: DialogManager,
    private val passwordStore: SshPasswordStore,
) {
    /**
     * Nothing here removes an entry, so each handler lives as long as the factory.
     */
    private val handlers = ConcurrentHashMap<DevEnvironmentId, ToolboxSshPromptHandlerImpl>()

    /**
     * computeIfAbsent runs the builder at most once per id, even when threads race.
     */
    fun getOrCreate(devEnvironmentId: DevEnvironmentId): SshPromptHandler =
        handlers.computeIfAbsent(devEnvironmentId) {
            ToolboxSshPromptHandlerImpl(it, devEnvironmentManager, dialogManager, passwordStore)
        }
}
