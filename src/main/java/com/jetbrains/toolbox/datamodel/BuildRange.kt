/*
 * Holds a serializable build range whose start defaults to empty and whose end is optional, with
 * equality and hashing over both fields.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class BuildRange(
  val from: String = "",
  val to: String? = null
) {
  override fun hashCode(): Int {
    // A null end hashes as 0, so equal ranges hash alike, keeping this consistent with equals.
    return from.hashCode() * 31 + (to?.hashCode() ?: 0)
  }
  
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is BuildRange) return false
    
    if (from != other.from) {
      return false
    }
    if (to != other.to) {
      return false
    }
    
    return true
  }
}
