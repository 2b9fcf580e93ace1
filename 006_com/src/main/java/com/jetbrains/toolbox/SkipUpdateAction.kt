package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("skipUpdate")
class SkipUpdateAction(
    val itemKey: String,
    val itemValue: String
) : BaseRequest()
