/*
 * Exposes defaults, which calls ChannelOrder.defaultInstance() afresh on each read.
 */
package com.jetbrains.toolbox.serialization

class SettingsProvider
{
    val defaults: ChannelOrder
        get() {
            return ChannelOrder.defaultInstance()
        }
}
