/*
 * Serializable RequestBase request carrying a single name, with serial name "stopAction".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("stopAction")
internal class StopAction(val name: String) : RequestBase() {
    companion object
}
