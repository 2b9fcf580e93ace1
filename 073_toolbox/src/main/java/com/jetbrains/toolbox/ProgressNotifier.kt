/*
 * Defines the notifier contract for messages, progress and counts, plus a factory that chooses an
 * implementation by platform. Linux is checked first, then Windows, then Mac, and any other
 * platform falls back to console output. Only the Windows variant receives the event channels. The
 * companion also decodes a small string table that supplies the shared application id.
 */
package com.jetbrains.toolbox

interface ProgressNotifier {
  companion object NotifierFactory {
    // Decodes the packed string table, read in length-prefixed chunks.
    private val strings: Array<String> = run {
      val size = 2
      val table = arrayOfNulls<String>(size)
      val key = ""
      val value = key.toCharArray()
      val index = value.size
      var stringIndex = 0
      var chunkLength = 5
      var chunkOffset = -1
      // A single block with a fixed limit. When the offset reaches the end, the break inside the
      // assignment ends the loop.
      val limit = 7
      do {
        chunkOffset++
        val xorString: CharArray = value.concatToString(chunkOffset, chunkOffset + chunkLength).toCharArray()
        if (xorString.size < 2) {
          xorString[0] = (xorString[0].toInt() xor 0x23).toChar()
        }
        for (i in xorString.indices) {
          val xorPart: Int = xorString[i].toInt()
          val xorCode = when (i % 7) {
            0 -> 41
            1 -> 85
            2 -> 38
            3 -> 77
            4 -> 49
            5 -> 43
            else -> 35
          }
          xorString[i] = (xorPart xor (limit xor xorCode)).toChar()
        }
        table[stringIndex++] = xorString.concatToString().intern()
        chunkOffset += chunkLength
        chunkLength = if (chunkOffset < index) value[chunkOffset].toInt() else break
      } while (true)
      table.requireNoNulls()
    }

    /**
     * Used as the notification title by implementations.
     */
    val appId: String
      get() = strings[1]

    fun createNotifier(uiApi: EventChannels): ProgressNotifier {
      return when {
        PlatformInfo.isLinux() -> DBusNotifier()
        PlatformInfo.isWindows() -> MessageForwarder(uiApi)
        PlatformInfo.isMac() -> MacNotificationReporter()
        else -> ConsoleLogger()
      }
    }
  }

  /**
   * The message methods suspend, while progress and count updates are plain calls.
   */
  suspend fun showInfo(message: String)

  suspend fun showWarning(message: String)

  fun updateProgress(progress: BuildInfo)

  fun setCount(count: Long)
}
