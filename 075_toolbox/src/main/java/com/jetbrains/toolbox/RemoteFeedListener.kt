/*
 * Each remote-feed notification becomes an updateChecker.requestCheck with REMOTE_FEED_UPDATED;
 * unlike the local-feed listener, it uses requestCheck rather than checkNow and launches nothing.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class RemoteFeedListener(
    private val updateChecker: UpdateChecker,
) : Lambda<Unit>(1), (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        onRemoteFeedUpdated(unit)
    }

    private fun onRemoteFeedUpdated(unit: Unit) {
        updateChecker.requestCheck(
            event = FeedEvent.REMOTE_FEED_UPDATED,
        )
    }
}
