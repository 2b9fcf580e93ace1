/*
 * Watches channel state transitions and, when an IntelliJ channel that keeps its VM options
 * outside the default location changes installation directory, moves the VM options file from the
 * path derived from the old state to the path derived from the new one; collection starts at
 * construction in the given scope.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import okio.FileSystem

class CustomVmOptionsRenamer(
    transitions: SharedFlow<TransitionEvent<ChannelState, ChannelEvent>>,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope,
) {
    init {
        coroutineScope.launch {
            // A null intellij section yields null, which is not false, so only channels with
            // defaultVmOptionsLocation set to false pass.
            transitions.filter { (prev, next) ->
                prev.channel.installationDirectory != next.channel.installationDirectory &&
                        next.channel.intellij?.defaultVmOptionsLocation == false
            }.collect { (prev, next) ->
                moveVmOptionsToNewDirectory(next, prev)
            }
        }
    }

    /**
     * Takes next before prev, and returns without moving if either path cannot be derived or the
     * old file is absent.
     */
    internal fun moveVmOptionsToNewDirectory(next: ChannelState, prev: ChannelState) {
        val currentVmOptionsPath = prev.toToolInstanceOrNull()?.vmoptionsPath ?: return
        if (!fileSystem.exists(currentVmOptionsPath)) return
        val newVmOptionsPath = next.toToolInstanceOrNull()?.vmoptionsPath ?: return
        // An exception thrown here escapes collect and ends the collecting coroutine.
        fileSystem.atomicMove(currentVmOptionsPath, newVmOptionsPath)
    }
}
