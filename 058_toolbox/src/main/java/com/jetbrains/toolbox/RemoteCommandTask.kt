package com.jetbrains.toolbox

import kotlin.jvm.internal.Aw
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

/**
 * Launches the held descriptor with the captured path and reports a failure to the log and the
 * notifier.
 */
internal class RemoteCommandTask(
  internal val scheduler: UpdateScheduler,
  internal val holder: Aw,
  internal val name: String,
) : Lambda<Unit>(0), Function0<Unit> {
  override fun invoke(): Unit {
    execute()
    return Unit
  }

  fun execute() {
    val launcher =
      scheduler.installManager.createLauncher(holder.a as ProductDescriptor)
    try {
      launcher.launchFromPath(name)
      W7.i.b("${texts[4]}${name}")
    } catch (e: Throwable) {
      val i = W7.i
      i.c(StringBuilder().append(texts[3]).append(name).append(texts[2]).append(e.message).toString())
      scheduler.notifier.logDebug(
        StringBuilder()
          .append(texts[0])
          .append((holder.a as ProductDescriptor).raw.path)
          .append(texts[1])
          .append(e.message)
          .toString()
      )
    }
  }

  companion object {
    // Two literals hold the strings back to back, each decoded with its own key; every string after
    // the first of a literal is preceded by its length.
    private val texts: Array<String> = run {
      val result = Array<String>(5) { "" }
      var count = 0
      var packed = ""
      var length = "".length
      var chunk = 13
      var key = 102
      var pos = -1
      var secondPart = false
      while (true) {
        pos++
        result[count++] = decode(key, toChars(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = packed[pos].code
          continue
        }
        if (secondPart) {
          break
        }
        packed = ""
        length = "".length
        chunk = 29
        key = 84
        pos = -1
        secondPart = true
      }
      result
    }

    // Strings shorter than two characters get one extra XOR on their first character.
    private fun toChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0xb).toChar()
      }
      return cs
    }

    // Removes the XOR mask from a stored string literal.
    private fun decode(key: Int, cs: CharArray): String {
      for (idx in cs.indices) {
        val mask = when (idx % 7) {
          0 -> 67
          1 -> 47
          2 -> 33
          3 -> 51
          4 -> 74
          5 -> 102
          else -> 11
        }
        cs[idx] = (cs[idx].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
