/*
 * Defines the showDirectory request; its directory string has no default, so decoding needs it
 * present.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(value = "showDirectory")
class ShowDirectoryRequest(
        val directory: String
) : SerializableBase()
