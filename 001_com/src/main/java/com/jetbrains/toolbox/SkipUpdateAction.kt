/*
 * Serializable request named skipUpdate that carries an application id and a version string.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("skipUpdate")
class SkipUpdateAction(
    val applicationId: String,
    val version: String
) : SerializableBase()
