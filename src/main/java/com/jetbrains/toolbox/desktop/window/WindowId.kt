package com.jetbrains.toolbox.desktop.window

import kotlinx.serialization.Serializable

/**
 * Serializable identifier of an application window, distinguished by its [name].
 */
@Serializable
class WindowId(
  val name: String,
) {
  /**
   * Equality and hash depend only on name, so ids with equal names are interchangeable as keys.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as WindowId
    return name == other.name
  }

  override fun hashCode(): Int {
    return name.hashCode()
  }
}
