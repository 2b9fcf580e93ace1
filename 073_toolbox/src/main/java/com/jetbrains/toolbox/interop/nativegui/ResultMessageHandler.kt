/*
 * Reacts to a finished operation's flag and message text. On success it shows the text as info and
 * starts follow-up updates; on failure it shows the text as a warning.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.Clock
import com.jetbrains.toolbox.EventChannels
import com.jetbrains.toolbox.FeedRepository2
import com.jetbrains.toolbox.FeedSourceDefaults

private class ResultMessageHandler(
    private val messageSender: Clock,
    private val stateReporter: EventChannels,
    private val processStarter: FeedRepository2
) {
    suspend operator fun invoke(result: Pair<Boolean, String>) {
        val (isSuccess, content) = result
        if (isSuccess) {
            messageSender.showInfo(content)
            // Only a success sends G2 and refreshes feed source defaults, so a failed result
            // changes no feed state.
            stateReporter.sendG2()
            FeedSourceDefaults.refresh(processStarter)
        } else {
            messageSender.showWarning(content)
        }
    }
}
