/*
 * On each signal it dispatches an update check tagged REMOTE_FEED_UPDATED. The signal value itself
 * is unused.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1

internal class RemoteFeedListener(private val updateChecker: UpdateChecker) : Function1<Unit, Unit> {

    override fun invoke(signal: Unit) {
        updateChecker.dispatchCheck(CheckReason.REMOTE_FEED_UPDATED)
    }

}
