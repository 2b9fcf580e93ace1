/*
 * Wraps a UUID as a serializable open-method identifier whose equality, hash code and string form
 * all delegate to the wrapped value, so two ids are equal exactly when their UUIDs are.
 */
package com.jetbrains.toolbox.platform.workspace

import kotlin.uuid.Uuid

import kotlinx.serialization.Serializable

/** Identifier for an open method. */
@Serializable
class OpenMethodId(private val value: Uuid) {
  override fun toString(): String = value.toString()

  override fun hashCode(): Int = value.hashCode()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OpenMethodId) return false
    if (value != other.value) return false
    return true
  }
}
