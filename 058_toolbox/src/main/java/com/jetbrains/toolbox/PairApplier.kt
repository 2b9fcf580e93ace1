package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

/**
 * Hands the two captured descriptors to the handler it is invoked with.
 */
internal class PairApplier(
  internal val first: ProductDescriptor,
  internal val second: ProductDescriptor,
) : Lambda<Unit>(1), Function1<BaseInstallHandler, Unit> {
  override fun invoke(p1: BaseInstallHandler): Unit {
    execute(p1)
    return Unit
  }

  fun execute(f: BaseInstallHandler) {
    f.onUpdate(first, second)
  }

  companion object {
    private val paramName = decode(58, toChars(""))

    // Strings shorter than two characters get one extra XOR on their first character.
    private fun toChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x79).toChar()
      }
      return cs
    }

    // Removes the XOR mask from a stored string literal.
    private fun decode(key: Int, cs: CharArray): String {
      for (idx in cs.indices) {
        val mask = when (idx % 7) {
          0 -> 103
          1 -> 79
          2 -> 125
          3 -> 116
          4 -> 16
          5 -> 15
          else -> 121
        }
        cs[idx] = (cs[idx].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
