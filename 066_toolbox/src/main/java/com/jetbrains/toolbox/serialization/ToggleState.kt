/*
 * Serializable switch whose enabled flag is read and written under the key "allow"; if the key is
 * missing, it decodes as false.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ToggleState(@SerialName("allow") var enabled: Boolean = false)
