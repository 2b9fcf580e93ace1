/*
 * Timer task that dispatches a scheduled feed update only when the registry allows connections,
 * and marks the client enabled whether or not it dispatched.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import org.tinylog.a.W8

class ScheduledUpdateTask(private val client: ClientModule) : TimerTask() {

    override fun run() {
        W8.b(strings[0])

        if (!RegistryReader.isConnectionAllowed) {
            W8.b(strings[1])
        } else {
            client.dispatcher.dispatchAction(FeedEvent.SCHEDULED_UPDATE)
        }

        // Reached on both branches, so a blocked connection still leaves the client enabled.
        client.isEnabled = true
    }

    companion object {
        private val strings = arrayOf("", "")
    }
}
