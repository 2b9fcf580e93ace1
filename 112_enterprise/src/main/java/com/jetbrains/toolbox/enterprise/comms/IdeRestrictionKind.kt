package com.jetbrains.toolbox.enterprise.comms

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes the value on the wire.
 */
@Serializable
internal enum class IdeRestrictionKind {
  UNKNOWN,
  STOP_WORKING
}
