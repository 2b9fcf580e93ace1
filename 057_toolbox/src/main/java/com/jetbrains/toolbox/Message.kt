/*
 * Sealed message base whose encode writes JSON through Settings.json, tagging the concrete
 * subclass.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.Settings
import kotlinx.serialization.Serializable

@Serializable
sealed class Message {
    fun encode():String = Settings.json.encodeToString(serializer(), this)
}
