/*
 * Turns an UpdateFailed channel state into an UpdatePostponed event that records the build id, the
 * reason and when to retry. A cancelled update gets no retry time and stays postponed
 * indefinitely. A failed update is retried after the postpone duration from the current settings,
 * added to the injected clock's current time.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.reflect.KClass
import kotlin.time.Clock
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class UpdateFailedStateWorker(
    private val settings: StateFlow<SelfSettings>,
    private val clock: Clock
) : ChannelStateWorker<ChannelState.UpdateFailed> {
    /**
     * Tells the caller which channel state class this worker handles.
     */
    override val state: KClass<ChannelState.UpdateFailed>
        get() = ChannelState.UpdateFailed::class

    override suspend fun handle(state: ChannelState.UpdateFailed): ChannelEvent {
        // Because this when is used as an expression, the compiler requires every Reason subtype
        // to be covered.
        return when (val reason = state.reason) {
            is FailedUpdate.Reason.Cancelled -> {
                Logger.info("Updating ${state.channel.displayNameWithVersion(state.tool)} to ${state.build.displayName} has been cancelled, postponing indefinitely")
                ChannelEvent.UpdatePostponed(
                    failedUpdate = FailedUpdate(
                        buildId = state.build.build.id,
                        retryAt = null,
                        reason = reason
                    ),
                )
            }

            is FailedUpdate.Reason.Failed -> {
                // The duration is read on each call, so a changed setting applies to the next
                // failure; a duration of 1h at time T gives retryAt T+1h.
                val postponeDuration = settings.value.internal.failedUpdatePostponeDuration
                Logger.info("Updating ${state.channel.displayNameWithVersion(state.tool)} to ${state.build.displayName} has failed, postponing by ${postponeDuration}")
                ChannelEvent.UpdatePostponed(
                    FailedUpdate(
                        buildId = state.build.build.id,
                        reason = reason,
                        retryAt = clock.now() + postponeDuration
                    ),
                )
            }
        }
    }
}
