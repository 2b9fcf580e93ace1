/*
 * Marker request bundling a model id, model version and SettingsModel, tagged
 * "applySettingsModel".
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import com.jetbrains.toolbox.model.SettingsModel

@SerialName("applySettingsModel")
@Serializable
class ApplySettingsRequest(val modelId: String, val modelVersion: String, val settingsModel: SettingsModel) : Marker()
