/*
 * Serializable record pairing a required name with an optional group that defaults to null.
 */
package com.jetbrains.toolbox.ai.chat.message

import kotlinx.serialization.Serializable

@Serializable
data class FunctionInfo(
  val name: String,
  val group: String? = null,
)
