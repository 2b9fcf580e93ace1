/*
 * Serializable request that carries an AppSettings2 value under a name for one application.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppSettings2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("applySettingsModel")
class ApplySettingsModelRequest(
    val applicationId: String,
    val name: String,
    val settings: AppSettings2
) : SerializableBase()
