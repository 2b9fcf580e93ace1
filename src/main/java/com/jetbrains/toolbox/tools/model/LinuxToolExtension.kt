/*
 * Linux tool extension holding a startup WM class, serialized with the discriminator value
 * "linux".
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("linux")
data class LinuxToolExtension(val startupWmClass: String) : ToolExtension
