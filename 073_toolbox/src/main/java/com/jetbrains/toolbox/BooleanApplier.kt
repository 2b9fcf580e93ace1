/*
 * Sets a ChannelInfo's state to the boolean fixed at construction, the same value on every call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ChannelInfo

internal class BooleanApplier(private val enabled: Boolean) : (ChannelInfo) -> Unit {
    override fun invoke(update: ChannelInfo) = applyTo(update)
    fun applyTo(update: ChannelInfo) {
        update.setState(enabled)
    }
}
