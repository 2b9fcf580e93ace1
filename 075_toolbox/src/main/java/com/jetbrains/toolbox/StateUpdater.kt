/*
 * Removes the owning project's key from the settings store it receives, so it can be passed as a
 * (SettingsStore) -> Unit callback.
 */
package com.jetbrains.toolbox

internal class StateUpdater(private val owner: ProjectEntry) : (SettingsStore) -> Unit {
  fun applyTo(settings: SettingsStore) {
    // The key is read from the owner at call time, not captured at construction.
    settings.removeItem(owner.project.key)
  }

  companion object {
    private val paramName = { s: String ->
      val c = s.toCharArray().let {
        if (it.size < 2) {
          it[0] = (it[0].toInt() xor '\u003c'.toInt()).toChar()
        }
        it
      }

      for (i2 in c.indices) c[i2] = (c[i2].toInt() xor (4 xor when(i2 % 7) {
        0 -> 61
        1 -> 14
        2 -> 116
        3 -> 70
        4 -> 102
        5 -> 111
        else -> 60
      })).toChar()

      (String(c) as java.lang.String).intern()
    }("")
  }

  override fun invoke(settings: SettingsStore) {
    applyTo(settings)
  }
}
