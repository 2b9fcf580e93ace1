/*
 * Holds a mutable ChannelState feed, starting with three empty lists.
 */
package com.jetbrains.toolbox

class FeedHolder : AppEnvironment {
    override var feed: ChannelState = ChannelState(emptyList(), emptyList(), emptyList())
}
