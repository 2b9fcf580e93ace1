/*
 * Stores each channel's settings as a JSON file in that channel's directory and emits the channel
 * on an event queue when its stored content changes. A read decodes the file, returns defaults
 * when the file is absent, and returns null on any failure. A save ignores null settings and
 * read-only channels, then compares the new encoding with the file's current text before it
 * writes. Subscribers see the changes through getQueue.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.JsonFormats
import java.io.File
import org.tinylog.kotlin.Logger

class FileSettingsStore : ChannelSettingsStore() {
  companion object {
    private val strings = kotlin.collections.ArrayList<String>()
    init {
      decodeBlob("", 37, 44)
      decodeBlob("", 19, 50)
    }

    // A blob holds chunks, each preceded by a char giving its length (the first length is passed in)
    private fun decodeBlob(blob: String, firstLength: Int, key: Int) {
      var start = 0
      var length = firstLength
      while (true) {
        strings.add(xorDecodeString(key, blob.substring(start, start + length)))
        val end = start + length
        if (end >= blob.length) return
        length = blob[end].code
        start = end + 1
      }
    }

    private fun xorDecodeString(key: Int, s: String): String {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4c).toChar()
      }
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 113
          1 -> 121
          2 -> 96
          3 -> 8
          4 -> 78
          5 -> 55
          else -> 76
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun getSettings(channel: Channel): ChannelSettings? {
    try {
      val file = getSettingsFile(channel)
      // A missing file gives default settings rather than null, so null from this method only
      // means a read or decode failure.
      return if (file.exists()) JsonFormats.decoding().decodeFromString(ChannelSettings.serializer(), file.readText())
      else ChannelSettings()
    } catch (e: Throwable) {
      Logger.b("${strings[5]}${strings[1]}${e.message}")
      return null
    }
  }

  override suspend fun saveSettings(item: Channel, settings: ChannelSettings?) {
    if (settings == null) {
      Logger.c(strings[0])
      return
    }

    if (item.isReadOnly()) {
      Logger.c(strings[7])
      return
    }
    val file = getSettingsFile(item)
    // When there is no file, the old text comes from the string table, so the comparison below
    // still decides whether to write.
    val oldSerializedSettings = if (file.exists()) file.readText() else strings[8]
    val serializedSettings = JsonFormats.encoding().encodeToString(ChannelSettings.serializer(), settings)

    // When the encodings are equal, the write, both log lines and the queue event are all skipped,
    // so saving unchanged settings notifies no subscriber.
    if (oldSerializedSettings != serializedSettings) {
      try {
        file.writeText(serializedSettings)

        Logger.info(strings[12] + file.canonicalPath)
        Logger.info("${strings[11]}${oldSerializedSettings}${strings[2]}${serializedSettings}${strings[9]}")

        // The event is sent only after writeText returns. A write exception goes straight to the
        // catch block, which logs it and sends nothing.
        queue.onNext(item)
      } catch (e: Throwable) {
        Logger.error(e, strings[3])
      }
    }
  }

  fun getQueue() = queue.channelFlow

  private val queue = EventChannel<Channel>()

  private fun getSettingsFile(item: Channel): File = File(item.getDirectory(), strings[10])
}
