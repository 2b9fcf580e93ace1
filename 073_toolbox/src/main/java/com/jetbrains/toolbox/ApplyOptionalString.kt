/*
 * Callback that stores the captured string as the channel's value and treats an empty string as
 * "no value".
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ChannelInfo

private class ApplyOptionalString(private val value: String) : Function1<ChannelInfo, Unit> {
    override fun invoke(channelInfo: ChannelInfo) {
        val str2 = Environment.getName()
        // An empty value becomes null and stays null when getName() is non-null. When getName() is
        // null, execution falls through and the empty string is stored.
        if (value.length == 0) {
            channelInfo.setValue(null)
            if (str2 != null) {
                return
            }
        }
        channelInfo.setValue(value)
    }
}
