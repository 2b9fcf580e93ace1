/*
 * On each local-feed notification, asks updateChecker for an immediate check with
 * LOCAL_FEED_UPDATED, then launches a LocalFeedRefresh built around this listener through
 * CoroutineLauncher.instance.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class LocalFeedListener(
    private val updateChecker: UpdateChecker,
) : Lambda<Unit>(1), (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        onLocalFeedUpdated(unit)
    }

    private fun onLocalFeedUpdated(unit: Unit) {
        updateChecker.checkNow(
            event = FeedEvent.LOCAL_FEED_UPDATED,
        )

        CoroutineLauncher
            .instance
            .launch(LocalFeedRefresh(this))
    }
}
