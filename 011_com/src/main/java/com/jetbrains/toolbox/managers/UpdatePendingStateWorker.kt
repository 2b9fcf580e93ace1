/*
 * Waits for a tool with a pending update to become uninstallable, polling once a second, and turns
 * the result into the next channel event. A successful check requests the update. A running
 * process is waited on for a bounded time before checking again. An unwritable directory fails the
 * update. Any other result ends the wait only when it differs from the reason the pending state
 * started with; the same reason keeps the loop polling.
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
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class UpdatePendingStateWorker(
    private val toolUninstaller: ToolUninstaller,
    private val processes: ProcessRunner
) : ChannelStateWorker<ChannelState.UpdatePending> {
    override val state: KClass<ChannelState.UpdatePending>
        get() = ChannelState.UpdatePending::class

    override suspend fun handle(state: ChannelState.UpdatePending): ChannelEvent {
        Logger.info("Checking whether pending update for ${state.channel.installationDirectory} can be installed. Initial reason is ${state.reason}")

        while (true) {
            // The delay comes before each check, including the first, so no result is taken sooner
            // than one second after the handler starts.
            delay(1.seconds)

            when (val uninstallResult = toolUninstaller.canUninstall(state.toToolInstance())) {
                is UninstallResult.Success -> {
                    return ChannelEvent.Request.Update(false)
                }

                is UninstallResult.Running -> {
                    // The ten-second timeout caps the wait even if waitForPid blocks past its own
                    // five-second limit. Whether the process exits or the wait times out, control
                    // falls back to the loop, which checks again.
                    withTimeoutOrNull(10.seconds) {
                        // runInterruptible lets the timeout interrupt the blocking wait for the process
                        @Suppress("ExceptionClassCaughtInCoroutine")
                        try {
                            runInterruptible {
                                processes.waitForPid(pid = uninstallResult.pid, 5.seconds)
                            }
                        } catch (e: IllegalStateException) {
                            // waiting is best effort; the state is checked again on the next iteration
                        }
                    }
                }

                is UninstallResult.DirectoryIsNotWritable -> {
                    Logger.error("Can't update ${state.channel.displayNameWithVersion(state.tool)} to ${state.build.build.id}: '${state.directory}' is not writable")
                    return ChannelEvent.Failed(uninstallResult.toLocalizableString(""))
                }

                else -> {
                    // A blocker equal to the initial reason keeps the loop polling. A different
                    // blocker ends the wait with UninstallFailed carrying the new result.
                    if (state.reason != uninstallResult) {
                        Logger.info("Update for ${state.channel.installationDirectory} is pending: $uninstallResult")
                        return ChannelEvent.UninstallFailed(uninstallResult)
                    }
                }
            }
        }
    }
}
