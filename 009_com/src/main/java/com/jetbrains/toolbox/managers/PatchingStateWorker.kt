/*
 * Applies a patch set to a tool in the Patching state and turns the outcome into a channel event.
 * A fresh temporary directory, prefixed with the build id, is handed to the patcher. On success
 * that directory travels with the PatchingSuccessful event, so whoever receives the event owns it
 * and must clean it up.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.NewApplicationPackagePatcher
import com.jetbrains.toolbox.common.io.createTempDirectory
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

class PatchingStateWorker(
    private val fileSystem: FileSystem,
) : ChannelStateWorker<ChannelState.Patching> {
    override val state: KClass<ChannelState.Patching>
        get() = ChannelState.Patching::class

    override suspend fun handle(state: ChannelState.Patching): ChannelEvent {
        val temporaryDirectory = fileSystem.createTempDirectory(prefix = state.build.build.id)
        return try {
            val patcher = NewApplicationPackagePatcher(
                ToolInstance(state.channel, state.tool),
                state.patches,
                temporaryDirectory,
                fileSystem
            )
            patcher.execute()
            ChannelEvent.PatchingSuccessful(temporaryDirectory)
        } catch (e: Exception) {
            Logger.error("Failed to apply patch: ${e.message}")
            // On failure the partly written directory is removed, and runCatching keeps a failed
            // delete from replacing the PatchingFailed result.
            runCatching { fileSystem.deleteRecursively(temporaryDirectory) }
            ChannelEvent.PatchingFailed
        }
    }
}
