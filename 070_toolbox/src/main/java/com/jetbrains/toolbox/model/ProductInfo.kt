/*
 * Holds product metadata read by kotlinx.serialization from snake_case keys, with defaults so that
 * missing fields become empty strings, empty lists, null or a default IdeaPaths. The directory
 * getters turn paths from defaultConfigDirectories into File objects after separator
 * normalization. getDirectory picks one of those getters by comparing a name with entries of a
 * string table that the companion object builds when the class is initialized.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.FileUtil
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductInfo(
  @SerialName("product_code") val productCode: String = "",
  val displayName: String = "",
  @SerialName("vmoptions_content") val vmoptionsContent: String = "",
  @SerialName("user_vmoptions_path") val userVmoptionsPath: String = "",
  @SerialName("incompatible_vmoptions") val incompatibleVmoptions: List<String> = listOf(),
  @SerialName("startup_wm_class") val startupWmClass: String = "",
  @SerialName("shell_script_name") val shellScriptName: String? = null,
  val plugins: List<ProjectSettings> = listOf(),
  @SerialName("default_config_directories") val defaultConfigDirectories: IdeaPaths = IdeaPaths(),
  @SerialName("java_path") val javaPath: String = "",
  @SerialName("toolbox_authenticated_plugins_url") val authenticatedPluginsUrl: ProductConfig? = null,
) {

  /**
   * Compares name with four entries of the decoded table in order, and returns File("") rather
   * than null for any name that matches none of them.
   */
  fun getDirectory(name: String): File {
    return when (name) {
      strings[0] -> getConfigDirectory()
      strings[4] -> getDataDirectory()
      strings[12] -> getPluginsDirectory()
      strings[13] -> getCacheDirectory()
      else -> File("")
    }
  }

  fun getCacheDirectory(): File {
    // systemPath is used as the cache location, and its separators are normalized before the File
    // is built.
    return File(FileUtil.normalizeSeparators(defaultConfigDirectories.systemPath))
  }

  fun getConfigDirectory(): File {
    return File(FileUtil.normalizeSeparators(defaultConfigDirectories.configPath))
  }

  fun getPluginsDirectory(): File {
    return File(FileUtil.normalizeSeparators(defaultConfigDirectories.pluginsPath))
  }

  fun getDataDirectory(): File {
    // The data directory comes from logPath, because there is no separate data path field.
    return File(FileUtil.normalizeSeparators(defaultConfigDirectories.logPath))
  }

  companion object {
    private val strings: Array<String>

    // Decodes the length-prefixed string table in two passes with different keys.
    init {
      // Allocates 28 slots, and count advances once per decoded chunk, so any slot never reached
      // stays empty.
      val decoded: Array<String> = Array(28) { "" }
      var count = 0
      var encoded = ""
      var length = "".length
      var chunkLength = 16
      var offset = -1
      // One char comes before each chunk, and its code gives the chunk length. The outer loop
      // skips that char and decodes with the first key. Once stage is 0, the inner loop reads the
      // second segment with the second key.
      outer@ while (true) {
        var key = 112
        offset++
        var chunk = encoded.substring(offset, offset + chunkLength)
        var stage = -1
        while (true) {
          val value = decrypt(key, toChars(chunk))
          when (stage) {
            0 -> {
              decoded[count++] = value
              offset += chunkLength
              if (offset < length) {
                chunkLength = encoded[offset].code
              } else {
                // Reaching the end of the second segment ends the whole decode.
                break@outer
              }
            }
            else -> {
              decoded[count++] = value
              offset += chunkLength
              if (offset < length) {
                chunkLength = encoded[offset].code
                continue@outer
              }
              // After the first segment runs out, the state is reset so the second segment is read
              // from its start, beginning with a 17-char chunk.
              encoded = ""
              length = "".length
              chunkLength = 17
              offset = -1
            }
          }
          key = 48
          offset++
          chunk = encoded.substring(offset, offset + chunkLength)
          stage = 0
        }
      }
      strings = decoded
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        // A single-char chunk gets an extra xor with 0x6d before the shared decrypt step.
        chars[0] = (chars[0].code xor 0x6d).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, data: CharArray): String {
      for (i in data.indices) {
        val charCode = when (i % 7) {
          0 -> 103
          1 -> 62
          2 -> 104
          3 -> 28
          4 -> 45
          5 -> 29
          else -> 109
        }
        // Xors each char with the key combined with a seven-entry mask that repeats by index. The
        // array is changed in place, and the result is interned.
        data[i] = (data[i].code xor (key xor charCode)).toChar()
      }
      return String(data).intern()
    }
  }
}
