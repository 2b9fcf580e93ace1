/*
 * Carries a whole ConfigState as one request to save settings.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("saveSettings")
class SaveSettingsRequest(
    val settings: ConfigState
) : ActionProvider()
