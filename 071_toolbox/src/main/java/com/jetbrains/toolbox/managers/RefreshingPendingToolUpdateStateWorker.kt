package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import org.jetbrains.annotations.VisibleForTesting

/**
 * Tool-update flavour of [RefreshingPendingUpdateStateWorker]: delegates to the shared base handler, but
 * short-circuits a staged bundle straight to [ChannelEvent.Completed].
 */
@VisibleForTesting
class RefreshingPendingToolUpdateStateWorker(
    override val changeOptionsCalculator: ChangeOptionsCalculator
) : RefreshingPendingUpdateStateWorker<ChannelState.RefreshingPendingToolUpdate>(
    ChannelState.RefreshingPendingToolUpdate::class
) {
    override suspend fun handle(state: ChannelState.RefreshingPendingToolUpdate): ChannelEvent {
        // A staged bundle completes at once, and super.handle is never called for it.
        return if (state.staged) {
            ChannelEvent.Completed(state.channel, state.tool)
        } else {
            super.handle(state)
        }
    }
}
