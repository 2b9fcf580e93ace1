package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("getSettings")
class GetSettingsAction(
    val enabled: Boolean = false
) : BaseRequest()
