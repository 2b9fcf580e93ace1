/*
 * Sets a ChannelInfo's state to source.snapshot(), which is read anew on each call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ChannelInfo

internal class SourceValueApplier(private val source: UpdateFilter) : (ChannelInfo) -> Unit {
    override fun invoke(update: ChannelInfo) = applyTo(update)
    fun applyTo(update: ChannelInfo) {
        update.setState(source.snapshot())
    }
}
