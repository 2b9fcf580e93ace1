package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings

/**
 * A generic settings repository that provides access to settings associated with an app.
 */
abstract class SettingsRepository {
  /**
   * Loads Toolbox App specific settings from the app settings file
   */
  abstract fun loadSettings(channel: ChannelKey): ChannelSettings?

  /**
   * Saves Toolbox App specific settings to the app settings file
   */
  abstract suspend fun saveSettings(channel: ChannelKey, settings: ChannelSettings?)

  /**
   * Returns settings for the given item
   */
  fun loadSettings(item: AppItem): ChannelSettings? {
    return loadSettings(item.channel)
  }

  /**
   * Saves settings for the given item
   */
  suspend fun saveSettings(item: AppItem, settings: ChannelSettings?) {
    return saveSettings(item.channel, settings)
  }

  /**
   * Updates the given item's settings by obtaining a mutable [ChannelSettings] instance and passing it to the provided [update] function.
   * After the update operation completes, the settings are saved back to the repository.
   *
   * @param channel The channel key that identifies the settings to be updated.
   * @param update A lambda function that accepts a [ChannelSettings] instance and updates its properties.
   */
  suspend fun updateSettings(channel: ChannelKey, update: ChannelSettings.() -> Unit) {
    val launcherSettings = loadSettings(channel) ?: ChannelSettings()
    launcherSettings.update()

    saveSettings(channel, launcherSettings)
  }

  private companion object {
    private val parameterName: String = buildStrings()

    private fun buildStrings(): String {
      return decodeString(69, toXorChars(""))
    }

    private fun toXorChars(str: String) : CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 42).toChar()
      }
      return chars
    }

    private fun decodeString(key:Int, chars: CharArray): String {
      val cipher = chars
      for (index in cipher.indices) {
        val original = cipher[index]
        val keyValue = key
        val position = index
        val tableValue = when(position % 7) {
          0 -> 95
          1 -> 127
          2 -> 125
          3 -> 98
          4 -> 40
          5 -> 38
          else -> 42
        }
        val mask = (keyValue xor tableValue).toChar()
        cipher[index] = (original.code.toInt() xor mask.code.toInt()).toChar()
      }
      return String(cipher).intern()
    }
  }
}
