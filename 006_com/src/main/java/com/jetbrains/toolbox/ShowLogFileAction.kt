package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("showLogFile")
class ShowLogFileAction(
    val logFile: String?
) : BaseRequest()
