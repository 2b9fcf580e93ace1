/*
 * Maps settings to the updateAllAutomatically flag in a background scope and applies each later
 * value to every channel currently in the tool model. drop(1) skips the value the StateFlow holds
 * at construction, so per-channel autoUpdate choices are overwritten only when the setting
 * changes.
 */
package com.jetbrains.toolbox.subscriptions

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Subscription for the "update all tools automatically" setting.
 * Applies the new value of the setting to every installed channel whenever it changes.
 **/
internal class AutoUpdateToolsAppSettingSubscription(
    private val settings: StateFlow<SelfSettings>,
    private val toolManager: ToolManager,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {

    /**
     * The default scope pairs a SupervisorJob with Dispatchers.IO; a caller can pass its own scope
     * to control how long the collection lives.
     */
    init {
        scope.launch {
            settings
                .mapState { it.tools.updateAllAutomatically }
                .drop(1)
                .collectLatest {
                    setAutoUpdateAllTools(it)
                }
        }
    }

    private fun setAutoUpdateAllTools(autoUpdate: Boolean) {
        // Only keys present in the model at the moment of the change are updated, and tools added
        // later are not touched here.
        toolManager.model.value.keys.forEach {
            toolManager.changeChannelSettings(it) { channel: Channel ->
                channel.copy(autoUpdate = autoUpdate)
            }
        }
    }
}
