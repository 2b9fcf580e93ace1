/*
 * Serializable request wrapping an AppSettings2 value, encoded through SettingsSerializer2 rather
 * than a generated serializer.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("saveSettings")
class SaveSettingsRequest(
  @Serializable(with = SettingsSerializer2::class)
  val settings: AppSettings2
) : Marker()
