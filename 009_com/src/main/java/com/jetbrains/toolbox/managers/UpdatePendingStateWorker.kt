/*
 * Waits out the UpdatePending state by checking once per second whether the tool's installation
 * can be uninstalled, and turns the first decisive result into the next channel event. Success, or
 * a blocking process that ends within the wait period, yields an update request. A directory that
 * cannot be written yields Failed. Any other result keeps the loop waiting only while it equals
 * the reason stored in the state; a different result ends the wait with UninstallFailed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.toLocalizableString
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class UpdatePendingStateWorker(
    private val toolUninstaller: ToolUninstaller,
    private val processes: Processes = Processes
) : ChannelStateWorker<ChannelState.UpdatePending> {
    override val state = ChannelState.UpdatePending::class

    override suspend fun handle(state: ChannelState.UpdatePending): ChannelEvent {
        with(state) {
            while (true) {
                // The delay comes first, so even the first check waits a second; it is also where
                // cancellation can stop the loop.
                delay(1.seconds)

                val uninstallResult = toolUninstaller.canUninstall(ToolInstance(channel, tool))
                when (uninstallResult) {
                    UninstallResult.Success -> return ChannelEvent.Request.Update
                    is UninstallResult.Running -> {
                        try {
                            // runInterruptible runs the blocking wait so that cancelling the
                            // coroutine interrupts the thread.
                            runInterruptible {
                                // If this throws IllegalStateException, the empty catch swallows
                                // it and the loop checks again a second later.
                                processes.waitForPid(uninstallResult.pid, processClosePeriod)
                            }

                            // tool is not running, we can try to update
                            return ChannelEvent.Request.Update
                        } catch (e: IllegalStateException) {}
                    }
                    is UninstallResult.DirectoryIsNotWritable -> {
                        return ChannelEvent.Failed(
                            uninstallResult.toLocalizableString(
                                toolType = ""
                            )
                        )
                    }
                    else -> {
                        // An unchanged reason means the blocker persists, so the worker keeps
                        // waiting and logs instead of failing.
                        if (reason != uninstallResult) return ChannelEvent.UninstallFailed(uninstallResult)
                        Logger.debug("Update for ${channel.installationDirectory} is pending: $uninstallResult")
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The time limit passed to each wait for a running process.
         */
        private val processClosePeriod = 5.seconds
    }
}
