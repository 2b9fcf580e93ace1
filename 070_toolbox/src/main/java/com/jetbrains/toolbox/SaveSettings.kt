/*
 * Message wrapping a Settings value, tagged "saveSettings" when serialized as a BaseMessage
 * subtype.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("saveSettings")
class SaveSettings(
	// written with its dedicated serializer
	@Serializable(with = SettingsSerializer::class) val storage: Settings
): BaseMessage()
