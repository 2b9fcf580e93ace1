/*
 * Turns an UpdateFailed channel state into an UpdatePostponed event that records which build
 * failed and how long to hold it back. A failed update is held back for a duration from the
 * current internal settings, counted from the injected clock's now. A cancelled update gets no end
 * time. Each branch logs the outcome before building the event.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.UpdateFailed
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.FailedUpdate.Reason.Cancelled
import com.jetbrains.toolbox.tools.model.FailedUpdate.Reason.Failed
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import org.tinylog.kotlin.Logger

/**
 * Settings are a StateFlow and the time comes from a Clock passed in, so the postpone length and
 * the current time both come from the caller.
 */
internal class UpdateFailedStateWorker(
    private val settings: StateFlow<SelfSettings>,
    private val clock: Clock,
) :
    ChannelStateWorker<UpdateFailed> {

    /**
     * Names UpdateFailed as the only state class this worker accepts.
     */
    override val state: KClass<UpdateFailed>
        get() = UpdateFailed::class

    /**
     * A Failed reason gets a retry time. Cancelled gets a null nextUpdateCheckInstant, so no retry
     * time is set.
     */
    override suspend fun handle(state: UpdateFailed): ChannelEvent {
        // The when is returned as a value and has no else branch, so it must cover every reason
        // kind; a new kind needs its own branch here.
        return when (val reason = state.reason) {
            is Failed -> {
                // This is read on each call, so the current settings value applies to this
                // failure.
                val postponeDuration = settings.value.internal.failedUpdatePostponeDuration
                Logger.info("Updating ${state.channel.displayNameWithVersion(state.tool)}" +
                    " to ${state.build.displayName} has failed, postponing by ${postponeDuration}")
                // Example: if now is 10:00 and the postpone duration is two hours,
                // shouldPostponeUntil is 12:00 for this build id.
                ChannelEvent.UpdatePostponed(
                    FailedUpdate(
                        buildNumber = state.build.build.id,
                        shouldPostponeUntil = with(clock) { now().plus(postponeDuration) },
                        reason = reason
                    )
                )
            }

            is Cancelled -> {
                Logger.info("Updating ${state.channel.displayNameWithVersion(state.tool)}" +
                    " to ${state.build.displayName} has been cancelled, postponing indefinitely")
                ChannelEvent.UpdatePostponed(
                    FailedUpdate(
                        buildNumber = state.build.build.id,
                        shouldPostponeUntil = null,
                        reason = reason
                    )
                )
            }
        }
    }

}
