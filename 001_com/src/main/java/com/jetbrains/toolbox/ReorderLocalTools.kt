/*
 * Wraps a list of ApplicationChannel values in a serializable message named "reorderLocalTools".
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ApplicationChannel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("reorderLocalTools") public class ReorderLocalTools(public val tools: List<ApplicationChannel>): SerializableBase()
