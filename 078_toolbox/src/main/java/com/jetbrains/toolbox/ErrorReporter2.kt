/*
 * Helpers that never return: each ends by throwing a ToolboxException, either wrapping one cause
 * or carrying a list of throwables as suppressed exceptions, with messages taken from a table
 * decoded at load.
 */
package com.jetbrains.toolbox

fun throwWrapped(
  message: String,
  source: Throwable,
): Nothing {
  throw ToolboxException(message, source)
}

fun throwAll(
  message: String,
  collected: List<Throwable> = emptyList()
): Nothing {
  val state = Checks.getState()
  val th = ToolboxException(message)
  for (e in collected) {
    th.addSuppressed(e)
    if (state == null) break
  }
  throw th
}

@Deprecated("Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
fun throwCollected(collected: List<Throwable>): Nothing {
  val state = Checks.getState()
  // Empty input uses a fixed message; a single throwable is rethrown by throwWrapped with its own
  // message, or with a fixed prefix plus its class name when the message is null, so it never
  // reaches throwAll.
  val text = when {
    collected.isEmpty() -> messages[3]
    collected.size == 1 -> {
      val e = collected.first();
      throwWrapped(e.message ?: messages[4] + e.javaClass.name, e)
    }

    else -> {
      // Throwables with a null message add no line, and the remaining messages are joined with a
      // fixed separator before all the throwables are attached as suppressed.
      val lines = ArrayList<String>()
      for (e in collected) {
        e.message?.let { lines.add(it) }
        if (state == null) break
      }
      lines.joinToString(messages[1])
    }
  }
  throwAll(text, collected)
}

// Strings are stored masked in length-prefixed blobs and decoded once at class load.
private val messages: Array<String> = run {
  val decoded = arrayOfNulls<String>(7)
  var count = 0
  var blob = ""
  var length = blob.length
  // Both blobs are read with segment length 10 and seed 43.
  var size = '\n'.code
  var seed = 43
  var pos = -1
  var lastBlob = false
  while (true) {
    pos++
    decoded[count++] = decode(seed, unmask(blob.substring(pos, pos + size)))
    pos += size
    if (pos < length) {
      size = blob[pos].code
      continue
    }
    if (lastBlob) break
    lastBlob = true
    blob = ""
    length = blob.length
    size = '\n'.code
    seed = 43
    pos = -1
  }
  @Suppress("UNCHECKED_CAST")
  decoded as Array<String>
}

private fun unmask(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x3b).toChar()
  }
  return chars
}

private fun decode(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 5
      1 -> 50
      2 -> 82
      3 -> 92
      4 -> 114
      5 -> 14
      else -> 59
    }
    chars[index] = (chars[index].code xor (seed xor mask)).toChar()
  }
  return String(chars).intern()
}
