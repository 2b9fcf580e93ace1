/*
 * Message subclass that wraps a single Selection value for JSON encoding.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class ValueMessage(val value: Selection) : Message()
