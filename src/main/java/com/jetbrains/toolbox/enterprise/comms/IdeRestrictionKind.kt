/*
 * Serializable restriction kinds, mapped one-to-one from tool notification kinds.
 */
package com.jetbrains.toolbox.enterprise.comms

import kotlinx.serialization.Serializable

@Serializable
enum class IdeRestrictionKind {
  UNKNOWN,
  STOP_WORKING
}
