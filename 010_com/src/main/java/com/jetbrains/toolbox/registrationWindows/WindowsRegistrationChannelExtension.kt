/*
 * Channel extension, serialized under the type name windowsToolRegistration, carrying a tool's
 * Windows uninstall details.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * In JSON, uninstallString also reads the key uninstallerExecutable; missing keys default
 * managedByToolbox to true and uninstallString to null.
 */
@Serializable
@SerialName("windowsToolRegistration")
data class WindowsRegistrationChannelExtension(
    val uninstallId: String,
    val managedByToolbox: Boolean = true,
    @JsonNames("uninstallerExecutable")
    val uninstallString: String? = null,
) : ChannelExtension
