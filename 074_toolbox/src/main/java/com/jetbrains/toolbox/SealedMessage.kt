/*
 * Root of the serializable message variants: serialize encodes any subclass through the sealed
 * polymorphic serializer with the AppSettings JSON setup. The companion holds one mutable int
 * shared by every subclass.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import kotlinx.serialization.Serializable

@Serializable
sealed class SealedMessage {
  fun serialize() = AppSettings.json().encodeToString(Companion.serializer(), this)

  companion object {
    private var state: Int = 0

    init {
      updateState(0)
    }

    @JvmStatic
    fun updateState(value: Int) {
      state = value
    }

    @JvmStatic
    fun currentState(): Int {
      return state
    }

    // 64 while the state is still 0, otherwise 0
    @JvmStatic
    fun stateFlag(): Int {
      if (currentState() == 0) {
        return 64
      }
      return 0
    }
  }
}
