/*
 * Defines the serializable channel extension that holds a tool's Windows uninstall registration,
 * and reads it back from a channel's extension list.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelExtension

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The serialized type name is windowsToolRegistration. When decoding, uninstallString also accepts
 * the JSON key uninstallerExecutable, and managedByToolbox defaults to true if it is absent.
 */
@Serializable
@SerialName("windowsToolRegistration")
data class WindowsRegistrationChannelExtension(
    val uninstallId: String,
    val managedByToolbox: Boolean = true,
    @JsonNames("uninstallerExecutable")
    val uninstallString: String? = null
) : ChannelExtension

/**
 * The channel's registration extension, or null when the tool is not registered yet.
 */
val Channel.windowsRegistrationExtension: WindowsRegistrationChannelExtension?
    get() = extensions.filterIsInstance<WindowsRegistrationChannelExtension>().firstOrNull()
