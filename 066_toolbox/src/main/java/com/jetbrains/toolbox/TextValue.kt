/*
 * Serializable ApplicationStrings subtype wrapping one value string, with data-class equality.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class TextValue(
  val value: String)
  : ApplicationStrings()
