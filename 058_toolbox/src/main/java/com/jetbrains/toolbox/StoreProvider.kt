/*
 * Declares how a TimelineStore is opened for a channel location and later closed.
 */
package com.jetbrains.toolbox

interface StoreProvider {

    fun open(location: ChannelLocation): TimelineStore
    fun close(location: ChannelLocation)
}
