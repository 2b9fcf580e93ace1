/*
 * Throws a MessageCauseException shaped by how many failures are given: with a fixed message,
 * wrapping one cause, or aggregating several as suppressed. Message text comes from a string table
 * decoded once, when the top-level strings value is initialised.
 */
package com.jetbrains.toolbox

@Deprecated(
  message = "Please update the user code to avoid this function call",
  level = DeprecationLevel.WARNING,
)
public fun throwAll(suppressed: List<Throwable>): Nothing {
  // Each branch calls a function returning Nothing, so no else is needed; an empty list gets a
  // fixed message and no suppressed exceptions.
  if (suppressed.isEmpty()) {
    throwAggregated(strings[1])
  }
  if (suppressed.size == 1) {
    val e = suppressed[0]
    // When the message is null, a prefix plus the exception's runtime class name is used instead,
    // and the original exception becomes the cause.
    throwWrapped(e.message ?: "${strings[3]}${e::class.java.name}", cause = e)
  }
  // With two or more exceptions, null messages are left out of the joined text, but every
  // exception is still attached as suppressed.
  throwAggregated(suppressed.mapNotNull { it.message }.joinToString(strings[0]), suppressed)
}

public fun throwAggregated(message: String, suppressed: List<Throwable> = emptyList()): Nothing {
  val e = MessageCauseException(message)
  suppressed.forEach { e.addSuppressed(it) }
  throw e
}

public fun throwWrapped(message: String, cause: Throwable): Nothing {
  throw MessageCauseException(message, cause)
}

private val strings: Array<String> = decodeStrings()

// Decodes the masked blobs; after the first chunk, each chunk's length is stored in the char just before it.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
  val result = arrayOfNulls<String>(7)
  var count = 0
  val blobs = arrayOf("", "")
  val keys = intArrayOf(117, 88)
  val firstLengths = intArrayOf(2, 10)
  for (part in blobs.indices) {
    val blob = blobs[part]
    var length = firstLengths[part]
    var index = 0
    while (true) {
      result[count++] = decode(keys[part], unmask(blob.substring(index, index + length)))
      index += length
      if (index >= blob.length) {
        break
      }
      length = blob[index].code
      index++
    }
  }
  return result as Array<String>
}

private fun unmask(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x5d).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 51
      1 -> 33
      2 -> 12
      3 -> 24
      4 -> 93
      5 -> 32
      else -> 93
    }
    // Each char is xored with the key combined with a mask that repeats every seven positions.
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
