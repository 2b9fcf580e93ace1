/*
 * Polls whether a tool with a pending update can now be uninstalled and turns the answer into a
 * channel event. Each pass waits a second and asks the uninstaller about the tool built from the
 * pending state. A running process makes it wait up to five seconds for that pid and retry.
 * Success requests the update, and an unwritable directory fails it. Any other result ends the
 * loop only if it differs from the reason stored in the state.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.toLocalizableString
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance

import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

import org.tinylog.kotlin.Logger

internal class UpdatePendingStateWorker(
    private val toolUninstaller: ToolUninstaller,
    private val processes: ProcessRunner
) : ChannelStateWorker<ChannelState.UpdatePending> {
    override val state: KClass<ChannelState.UpdatePending> = ChannelState.UpdatePending::class

    override suspend fun handle(state: ChannelState.UpdatePending): ChannelEvent {
        while (true) {
            // The delay comes before every check, so even a tool that is free right away is
            // updated only after one second.
            delay(1.seconds)

            val tool = state.toToolInstance()
            when (val result = toolUninstaller.canUninstall(tool)) {
                is UninstallResult.Success -> return ChannelEvent.Request.Update(false)

                is UninstallResult.Running -> {
                    try {
                        // runInterruptible lets cancelling the coroutine interrupt this blocking
                        // wait for the process.
                        runInterruptible {
                            processes.waitForPid(result.pid, 5.seconds)
                        }
                    } catch (e: IllegalStateException) {
                        // check again on the next iteration
                    }

                    continue
                }

                is UninstallResult.DirectoryIsNotWritable -> {
                    Logger.error("Can't update ${state.channel.displayNameWithVersion(state.tool)} to ${state.build.build.id}: '${state.directory}' is not writable")
                    return ChannelEvent.Failed(result.toLocalizableString(""))
                }

                else -> {
                    // Getting the same reason the state already records keeps the update pending
                    // and loops again; a new reason ends the loop as an uninstall failure.
                    if (state.reason != result) {
                        return ChannelEvent.UninstallFailed(result)
                    }

                    Logger.debug("Update for ${state.channel.installationDirectory} is pending: $result")
                }
            }
        }
    }
}
