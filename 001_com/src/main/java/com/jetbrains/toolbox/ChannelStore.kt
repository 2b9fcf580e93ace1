/*
 * Contract for getting a channel's tracked state and removing it.
 */
package com.jetbrains.toolbox

interface ChannelStore {
    fun stateOf(channel: Channel): FeedTracker
    fun delete(channel: Channel)
}
