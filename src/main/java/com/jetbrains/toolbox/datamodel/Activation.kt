/*
 * Serializable holder of two string lists that default to empty when omitted.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Activation(
  val hosts: List<String> = listOf(),
  val dominates: List<String> = listOf(),
)
