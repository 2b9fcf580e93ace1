/*
 * Waits until a channel pending an instant update can be uninstalled, then requests the update or
 * reports failure. handle first waits according to the stored reason: up to ten seconds for a
 * running pid's processes to disappear, an immediate failure for an unwritable directory, or a
 * short pause otherwise. It then asks the uninstaller again, and loops while the answer equals the
 * stored reason.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.toLocalizableString
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class PendingInstantUpdateStateWorker(
    private val toolUninstaller: ToolUninstaller,
    private val toolProcessManagerProvider: ToolProcessManagerProvider
) : ChannelStateWorker<ChannelState.PendingInstantUpdate> {
    override val state = ChannelState.PendingInstantUpdate::class

    /**
     * Resolved on first use, and only the Running branch uses it.
     */
    private val toolProcessManager by lazy {
        toolProcessManagerProvider.getToolProcessManager()
    }

    override suspend fun handle(state: ChannelState.PendingInstantUpdate): ChannelEvent {
        while (true) {
            when (val reason = state.reason) {
                is UninstallResult.Running -> {
                    // Wait up to 10 seconds for the blocking process to go away
                    withTimeoutOrNull(10.seconds) {
                        // dropWhile skips emissions while processes remain, so first returns the
                        // first empty list; after ten seconds withTimeoutOrNull yields null and
                        // the check below runs anyway.
                        toolProcessManager.getProcessesForPid(reason.pid)
                            .dropWhile { it.isNotEmpty() }
                            .first()
                    }
                }

                is UninstallResult.DirectoryIsNotWritable -> {
                    Logger.error("Can't update ${state.channel.displayNameWithVersion(state.tool)} to ${state.updatedToolInstance.tool.buildNumber}: '${state.channel.installationDirectory}' is not writable")
                    return ChannelEvent.Failed(reason.toLocalizableString(""))
                }

                else -> {
                    delay(100.milliseconds)
                }
            }

            when (val result = toolUninstaller.canUninstall(state.toToolInstance())) {
                UninstallResult.Success ->
                    return ChannelEvent.Request.Update(false)
                // The result is matched by equality with the reason this state carries; state
                // never changes inside the loop, so the same wait repeats until the uninstaller
                // answers differently.
                state.reason ->
                    continue
                else ->
                    return ChannelEvent.UninstallFailed(result)
            }
        }
    }
}
