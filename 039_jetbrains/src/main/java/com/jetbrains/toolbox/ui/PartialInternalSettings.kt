/*
 * Immutable pair of boolean flags with value equality and copy.
 */
package com.jetbrains.toolbox.ui

data class PartialInternalSettings(
  val enabled: Boolean,
  val gateway: Boolean
)
