/*
 * Serializable ApplicationStrings subtype pairing a name with an on/off enabled flag.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class FeatureFlag(
  val enabled: Boolean,
  val name: String)
  : ApplicationStrings()
