package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The progId a channel's tool is registered under; kept once generated, so the registry entries
 * written under it can be checked and removed later.
 */
@Serializable
@SerialName("windowsProgId")
data class WindowsProgIdChannelExtension(val value: ProgId) : ChannelExtension
