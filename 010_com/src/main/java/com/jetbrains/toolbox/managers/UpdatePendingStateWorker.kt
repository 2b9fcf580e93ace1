/*
 * Keeps a channel in UpdatePending until the installed tool can be uninstalled, checking once per
 * second. A Success result requests the update. A Running result waits up to five seconds for that
 * process. An unwritable directory fails the channel. Any other result ends the wait only if it
 * differs from the reason stored in the state. Apart from these returns, the loop ends only
 * through cancellation of the coroutine.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import com.jetbrains.toolbox.tools.toLocalizableString

import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

import org.tinylog.kotlin.Logger

internal class UpdatePendingStateWorker(
    private val toolUninstaller: ToolUninstaller,
    private val processes: ProcessRunner,
) : ChannelStateWorker<ChannelState.UpdatePending> {
    override val state: KClass<ChannelState.UpdatePending>
        get() = ChannelState.UpdatePending::class

    override suspend fun handle(state: ChannelState.UpdatePending): ChannelEvent {
        while (true) {
            // The delay runs before each check, so even a tool that is free right away waits one
            // second; it is also the suspension point where cancellation stops the loop.
            delay(1.seconds)
            val currentTool = state.toToolInstance()
            val canUninstall = toolUninstaller.canUninstall(currentTool)

            when (canUninstall) {
                UninstallResult.Success -> return ChannelEvent.Request.Update
                is UninstallResult.Running -> {
                    try {
                        // runInterruptible interrupts the blocking wait's thread if the coroutine
                        // is cancelled, so cancellation does not have to sit out the five-second
                        // timeout.
                        runInterruptible {
                            processes.waitForPid(canUninstall.pid, 5.seconds)
                        }
                    } catch (_: IllegalStateException) {
                        // waiting failed; check again on the next round
                    }
                }

                is UninstallResult.DirectoryIsNotWritable -> {
                    Logger.error("Can't update ${state.channel.displayNameWithVersion(state.tool)} to ${state.build.build.id}: '${state.directory}' is not writable")
                    return ChannelEvent.Failed(canUninstall.toLocalizableString(""))
                }

                else -> {
                    // A result equal to the reason that put the channel into UpdatePending means
                    // nothing has changed, so waiting goes on; a new reason ends the loop as
                    // UninstallFailed.
                    if (state.reason != canUninstall) {
                        return ChannelEvent.UninstallFailed(canUninstall)
                    } else {
                        Logger.debug("Update for ${state.channel.installationDirectory} is pending: $canUninstall")
                    }
                }
            }
        }
    }
}
