/*
 * Data key whose equality and hash depend only on its identifier string.
 */
package com.jetbrains.toolbox.platform.actions.context

class SimpleDataKey<T>(
  override val identifier: String,
) : DataKey<T> {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Matches any DataKey with the same identifier, whatever its type parameter.
    if (other !is DataKey<*>) return false

    return identifier == other.identifier
  }

  override fun hashCode(): Int = identifier.hashCode()

  override fun toString(): String {
    return "DataKey($identifier)"
  }
}
