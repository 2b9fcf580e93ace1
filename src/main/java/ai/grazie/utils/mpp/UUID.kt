/*
 * Holds a UUID's text; random takes it from java.util.UUID.randomUUID.
 */
package ai.grazie.utils.mpp

/**
 * A UUID as text.
 */
data class UUID(val uuid: String) {
  override fun toString(): String = uuid

  companion object {
    fun random(): UUID = UUID(java.util.UUID.randomUUID().toString())
  }
}
