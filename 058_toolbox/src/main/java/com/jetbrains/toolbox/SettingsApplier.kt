package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

/**
 * Copies the owner's version into the store it is invoked with.
 */
internal class SettingsApplier(internal val owner: ProjectEntry) :
  Lambda<Unit>(1), Function1<ConfigStore, Unit> {
  override fun invoke(p1: ConfigStore): Unit {
    execute(p1)
    return Unit
  }

  fun execute(qs1: ConfigStore) {
    qs1.version = owner.data.version
  }

  companion object {
    private val paramName = decode(60, toChars(""))

    // Strings shorter than two characters get one extra XOR on their first character.
    private fun toChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x29).toChar()
      }
      return cs
    }

    // Removes the XOR mask from a stored string literal.
    private fun decode(key: Int, cs: CharArray): String {
      for (idx in cs.indices) {
        val mask = when (idx % 7) {
          0 -> 8
          1 -> 75
          2 -> 100
          3 -> 78
          4 -> 60
          5 -> 25
          else -> 41
        }
        cs[idx] = (cs[idx].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
