/*
 * Serializable BaseRequest carrying channel settings to apply to a named application at a given
 * path.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import com.jetbrains.toolbox.model.ChannelModel
import com.jetbrains.toolbox.model.JsonObjectWrapperSerializer

@Serializable
@SerialName("applySettingsModel")
class ApplySettingsModel(val name: String, val path: String, @Serializable(JsonObjectWrapperSerializer::class) val settings: ChannelModel): BaseRequest()
