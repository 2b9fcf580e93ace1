package com.jetbrains.toolbox

/**
 * Utility to combine thrown exceptions into at most one instance.
 */
object CompositeThrower {

  private val messages: Array<String>

  // The string table is packed into two literals, each read in length-prefixed chunks with its own key.
  init {
    val table = arrayOfNulls<String>(7)
    var index = 0
    var packed = ""
    var packedLength = packed.length
    var chunkLength = 10
    var key = 67
    var offset = -1
    var secondPart = false
    while (true) {
      offset++
      table[index++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset < packedLength) {
        chunkLength = packed[offset].toInt()
        continue
      }
      if (secondPart) break
      packed = ""
      packedLength = packed.length
      chunkLength = 7
      key = 102
      offset = -1
      secondPart = true
    }
    messages = table as Array<String>
  }

  /**
   * Makes and throws a complex exception with cause [throwable] and custom [message].
   */
  fun throwWrapped(message: String, throwable: Throwable): Nothing {
    throw ToolboxException(message, throwable)
  }

  /**
   * Composes and throws exception with all other [throwables] suppressed under the main thrown instance.
   */
  fun throwAggregate(message: String, throwables: List<Throwable> = emptyList()): Nothing {
    val thrown = ToolboxException(message)
    throwables.forEach { thrown.addSuppressed(it) }
    throw thrown
  }

  /**
   * Throws an exception depending on provided [throwables].
   */
  @Deprecated("Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
  fun throwCombined(throwables: List<Throwable>): Nothing {
    if (throwables.isEmpty())
      throwAggregate(messages[1])

    if (throwables.size == 1) {
      val singleCause = throwables.single()
      val annotation = singleCause.message
      throwWrapped(
          annotation ?: (messages[4] + singleCause.javaClass.name),
          singleCause
      )
    }

    val causes = throwables.mapNotNull { it.message }
    throwAggregate(causes.joinToString(messages[2]), throwables)
  }

  private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].toInt() xor 0x46).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 34
        1 -> 78
        2 -> 62
        3 -> 6
        4 -> 51
        5 -> 44
        else -> 70
      }
      chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
