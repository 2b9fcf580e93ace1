/*
 * Helpers for Windows ProgIds: find a channel's ProgId extension, and build a ProgId string.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.Channel

/**
 * The first matching extension wins, and the result is null if the channel has none.
 */
fun Channel.getWindowsProgIdChannelExtension(): WindowsProgIdChannelExtension? = this.extensions.filterIsInstance<WindowsProgIdChannelExtension>().firstOrNull()

fun generateProgId(appType: ApplicationType, channelId: String) = "Toolbox.${appType}.$channelId"
