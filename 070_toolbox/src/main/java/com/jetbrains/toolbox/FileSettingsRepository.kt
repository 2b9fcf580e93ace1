/*
 * Stores each channel's ChannelSettings as JSON in a file inside that channel's install directory,
 * and announces saved channels through a flow. loadSettings reads and decodes the file. It returns
 * defaults when the file is missing and null when anything fails. saveSettings skips null settings
 * and detected channels, encodes the settings, and writes only when the text differs from what is
 * on disk. After a write it emits the channel key to channelStore collectors. The file name and
 * log texts come from a table built once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.ToolboxSettings
import java.io.File
import org.tinylog.kotlin.Logger

class FileSettingsRepository : SettingsRepository() {
  /**
   * Because a missing file yields a fresh default ChannelSettings, a null result means only that
   * reading or decoding threw. Every Throwable is caught and logged here.
   */
  override fun loadSettings(channel: ChannelKey): ChannelSettings? {
    try {
      val settingsFile = settingsFile(channel)
      return if (settingsFile.exists()) {
        // Reading uses ToolboxSettings.json, while saveSettings writes with
        // ToolboxSettings.encodingJson, so the two directions can use different JSON settings.
        ToolboxSettings.json.decodeFromString(ChannelSettings.serializer(), settingsFile.readText())
      } else {
        ChannelSettings()
      }
    } catch (t: Throwable) {
      Logger.b(strings[5] + strings[12] + t.message)
      return null
    }
  }

  override suspend fun saveSettings(channel: ChannelKey, settings: ChannelSettings?) {
    if (settings == null) {
      Logger.c(strings[7])
      return
    }
    if (channel.isDetected) {
      // we don't store detected channel settings
      Logger.c(strings[1])
      return
    }
    val settingsFile = settingsFile(channel)
    // When no file exists, the old text is a fixed table entry. The first save therefore writes
    // unless the encoded settings equal that entry.
    val oldJsonData = if (settingsFile.exists()) settingsFile.readText() else strings[10]
    val newJsonData = ToolboxSettings.encodingJson.encodeToString(ChannelSettings.serializer(), settings)
    // Comparing encoded text skips the write and the change event when nothing changed. For
    // example, saving identical settings twice writes the file once and emits once.
    if (oldJsonData != newJsonData) {
      try {
        settingsFile.writeText(newJsonData)
        Logger.info(strings[3] + settingsFile.canonicalPath)
        Logger.info(strings[2] + oldJsonData + strings[0] + newJsonData + strings[4])
        // The event is sent only after writeText returns, so collectors see the key once the file
        // already holds the new JSON. If the write throws, nothing is emitted.
        channelEmitter.emit(channel)
      } catch (t: Throwable) {
        // The failure is logged and not rethrown, so the caller cannot tell that the save did not
        // happen.
        Logger.error(t, strings[8])
      }
    }
  }

  private companion object Strings {
    /**
     * Built once when the companion initialises. Every log message and the file name are looked up
     * by index in this array.
     */
    private val strings: Array<String> = buildStrings()

    // The encoded strings are stored as length-prefixed runs in two blocks, each decoded with its own key
    private fun buildStrings(): Array<String> {
      val result = arrayOfNulls<String>(13)
      var i = 0
      var segment = ""
      var length = segment.length
      var segmentSize = 19
      var offset = -1
      var key = 58
      var lastBlock = false

      while (true) {
        offset++
        result[i++] = decodeString(key, toXorChars(segment.substring(offset, offset + segmentSize)))
        offset += segmentSize
        if (offset < length) {
          segmentSize = segment[offset].code
          continue
        }
        if (lastBlock) break
        segment = ""
        length = segment.length
        segmentSize = 47
        offset = -1
        key = 105
        lastBlock = true
      }

      return result.requireNoNulls()
    }

	  private fun toXorChars(str: String) : CharArray {
		  val chars = str.toCharArray()
		  if (chars.size < 2) {
			  chars[0] = (chars[0].code xor 114).toChar()
		  }
		  return chars
	  }

	  private fun decodeString(key:Int, chars: CharArray): String {
		  val cipher = chars
		  for (index in cipher.indices) {
			  val original = cipher[index]
			  val keyValue = key
			  val position = index
			  // Each character is XORed with the key XORed with a table entry chosen by index mod
			  // 7, so the mask pattern repeats every seven characters. The result is interned.
			  val tableValue = when(position % 7) {
				  0 -> 26
				  1 -> 56
				  2 -> 121
				  3 -> 127
				  4 -> 40
				  5 -> 73
				  else -> 114
			  }
			  val mask = (keyValue xor tableValue).toChar()
			  cipher[index] = (original.code.toInt() xor mask.code.toInt()).toChar()
		  }
		  return String(cipher).intern()
	  }
  }

  private fun settingsFile(channel: ChannelKey): File {
    // Load and save both go through this path, so they always refer to the same file for a given
    // channel.
    return File(channel.installDir, strings[9])
  }

  /**
   * Kept private so only this class can emit. Outside code only observes, through the read-only
   * registry exposed as channelStore.
   */
  private val channelEmitter = EventEmitter<ChannelKey>()
  val channelStore: ReadOnlyFlow<ChannelKey>
    get() = channelEmitter.registry
}
