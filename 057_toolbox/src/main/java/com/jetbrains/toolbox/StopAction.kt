package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to stop a running action.
 */
@Serializable
@SerialName("stopAction")
class StopAction(val actionId: String) : Marker()
