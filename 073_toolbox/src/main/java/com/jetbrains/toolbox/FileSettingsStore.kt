/*
 * Stores each Channel's ChannelInfo as JSON in a file under its installDir and announces saved
 * channels through a flow. Reads use strict JSON. A missing file gives a default ChannelInfo, and
 * any failure returns null. Writes use pretty JSON and happen only when the encoded text differs
 * from the text on disk. After a write, the channel is emitted to updates. Null settings and
 * detected channels are never written.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ChannelInfo
import com.jetbrains.toolbox.serialization.ToolboxSettings
import java.io.File
import org.tinylog.b.VX

class FileSettingsStore : SettingsStore() {
  private val updates = ApiClient<Channel>()

  fun getUpdates(): ReadOnlyFlow<Channel> {
    return updates.a()
  }

  override fun loadSettings(item: Channel): ChannelInfo? {
    return try {
      val settingsFile = getSettingsFile(item)
      // A missing file is not an error here, so null from this method means that reading or
      // decoding failed.
      if (settingsFile.exists()) ToolboxSettings.strictJson.decodeFromString(ChannelInfo.serializer(), settingsFile.readText()) else ChannelInfo()
    } catch (e: Throwable) {
      VX.j.c("${messages[9]}${messages[2]}${e.message}")
      null
    }
  }

  override suspend fun saveSettings(item: Channel, settings: ChannelInfo?) {
    if (settings == null) {
      VX.j.d(messages[6])
      return
    }

    // Settings for channels flagged isDetected are logged and skipped, never persisted.
    if (item.isDetected) {
      VX.j.d(messages[12])
      return
    }

    val file = getSettingsFile(item)

    // When no file exists, messages[4] serves as the previous text for both the comparison and the
    // log.
    val prevSettings = if (file.exists()) file.readText() else messages[4]
    val currentSettings = ToolboxSettings.prettyJson.encodeToString(ChannelInfo.serializer(), settings)

    // Comparing the encoded text makes saves of unchanged settings no-ops: no write, no log and no
    // update event. For example, saving the same ChannelInfo twice writes only once.
    if (prevSettings != currentSettings) {
      try {
        file.writeText(currentSettings)
        VX.j.b("${messages[1]}${file.canonicalPath}")
        VX.j.b("${messages[10]}${prevSettings}${messages[11]}${currentSettings}${messages[0]}")
        // Listeners hear about a channel only after its write succeeded. A failed write is logged
        // and emits nothing.
        updates.a(item)
      } catch (e: Throwable) {
        VX.j.d(e, messages[7])
      }
    }
  }

  private fun getSettingsFile(item: Channel) = File(item.installDir, messages[5])
  companion object {
    private val messages: Array<String> = ArrayList<String>().apply {
      unpack("", 16, 54, this)
      unpack("", 19, 108, this)
    }.toTypedArray()

    // Splits a length-prefixed packed string and decodes each part with the given key.
    private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var index = -1
      var length = firstLength
      while (true) {
        index++
        out.add(decode(key, toDecodeChars(packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) return
        length = packed[index].code
      }
    }

    private fun toDecodeChars(s: String): CharArray {
      val data = s.toCharArray()
      if (data.size < 2) {
        data[0] = data[0].code.xor(29).toChar()
      }
      return data
    }

    private fun decode(i: Int, cArr: CharArray): String {
      var i2 = 0
      while (true) {
        if (cArr.size <= i2) {
          return String(cArr).intern()
        }
        cArr[i2] = (cArr[i2].code.xor(i.xor(when (i2 % 7) {
          0 -> 54
          1 -> 65
          2 -> 89
          3 -> 121
          4 -> 56
          5 -> 62
          else -> 29
        }))).toChar()
        i2++
      }
    }
  }
}
