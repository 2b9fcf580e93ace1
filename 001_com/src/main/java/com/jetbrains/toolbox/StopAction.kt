/*
 * Serializable request named stopAction that carries only an application id.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("stopAction")
class StopAction(
    val applicationId: String
) : SerializableBase()
