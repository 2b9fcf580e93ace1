/*
 * Serializable request named updateApplication that pairs an application id with a version string.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("updateApplication")
class UpdateApplicationAction(
    val applicationId: String,
    val version: String
) : SerializableBase()
