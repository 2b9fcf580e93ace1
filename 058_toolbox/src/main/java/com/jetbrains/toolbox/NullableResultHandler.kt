package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

/**
 * Runs the captured action for a found entry, reports to the notifier otherwise, and finishes the
 * task in either case.
 */
internal class NullableResultHandler(
  internal val scheduler: UpdateScheduler,
  internal val action: Function2<EntrySet, DownloadTask, Unit>,
  internal val context: DownloadTask,
) : Lambda<Unit>(1), Function1<EntrySet?, Unit> {
  override fun invoke(p1: EntrySet?): Unit {
    execute(p1)
    return Unit
  }

  fun execute(m: EntrySet?) {
    val cachedInts = ProductDescriptor.cachedInts
    if (m != null) {
      action.invoke(m, context)
      if (cachedInts == null) scheduler.notifier.logDebug(message)
    } else {
      scheduler.notifier.logDebug(message)
    }

    context.finish()
  }

  companion object {
    private val message = decode(123, toChars(""))

    // Strings shorter than two characters get one extra XOR on their first character.
    private fun toChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x42).toChar()
      }
      return cs
    }

    // Removes the XOR mask from a stored string literal.
    private fun decode(key: Int, cs: CharArray): String {
      for (idx in cs.indices) {
        val mask = when (idx % 7) {
          0 -> 117
          1 -> 79
          2 -> 100
          3 -> 29
          4 -> 67
          5 -> 14
          else -> 66
        }
        cs[idx] = (cs[idx].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
