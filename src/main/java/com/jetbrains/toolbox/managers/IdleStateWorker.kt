package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.Idle
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.reflect.KClass
import org.tinylog.kotlin.Logger

/**
 * This is the end state for most code paths, simply acknowledging the current state and either
 * post a [ChannelEvent.Request.Update] to initiate download or completing the state machine.
 */
class IdleStateWorker(
    private val isUnrestrictedConnection: () -> Boolean,
    private val isRestartRequested: () -> Boolean,
    private val toolCleanupManager: ToolCleanupManager
) : ChannelStateWorker<Idle> {

    override val state: KClass<Idle> = Idle::class

    override suspend fun handle(state: Idle): ChannelEvent {
        // A pending deletion takes priority over any auto-update.
        return if (toolCleanupManager.toBeDeleted(state)) {
            Logger.debug("Local counterpart ${state.channel.displayNameWithVersion(state.tool)} is set for deletion")
            ChannelEvent.Request.Uninstall
        } else if (
            state.channel.autoUpdate
            && state.changeOptions.isReadyToApply
            && isUnrestrictedConnection()
            && !isRestartRequested()
        ) {
            // An update starts only if auto-update is on, the changes are ready to apply, the
            // connection is unrestricted and no restart is requested.
            ChannelEvent.Request.Update(true)
        } else {
            // If neither applies, the state machine completes for this channel.
            ChannelEvent.Completed(state.channel, state.tool)
        }
    }
}
