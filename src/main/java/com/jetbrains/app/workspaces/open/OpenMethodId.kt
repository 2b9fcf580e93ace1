/*
 * Wraps a Uuid as a serializable identifier whose string form, hash and equality come from that
 * Uuid alone.
 */
package com.jetbrains.app.workspaces.open

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
class OpenMethodId(private val value: Uuid) {
  override fun toString() = value.toString()
  override fun hashCode() = value.hashCode()
  override fun equals(other: Any?) = this === other || (other is OpenMethodId && value == other.value)
}
