// Stand-in for the maker's fleet.util.UID: a random identifier, usable as a serializable map key.
package fleet.util

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}
