/*
 * Serializable workspace identifier wrapping a UUID. Equality, hashing and toString delegate to
 * that UUID, so instances with the same UUID compare equal.
 */
package com.jetbrains.app.workspaces

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
class WorkspaceId(val value: Uuid) {
  override fun toString(): String = value.toString()

  override fun hashCode(): Int = value.hashCode()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is WorkspaceId) return false
    if (value != other.value) return false
    return true
  }
}
