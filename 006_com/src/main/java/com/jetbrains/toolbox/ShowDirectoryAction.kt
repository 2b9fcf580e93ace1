package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("showDirectory")
class ShowDirectoryAction(
    val path: String
) : BaseRequest()
