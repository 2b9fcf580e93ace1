/*
 * Serializable activation data whose host and dominates lists default to empty when absent.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class Activation(
  val hosts: List<String> = emptyList(),
  private val dominates: List<String> = emptyList(),
)
