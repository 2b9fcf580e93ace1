/*
 * Serializable ApplicationStrings subtype holding one text string, compared by value.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class LabelValue(
  val text: String)
  : ApplicationStrings()
