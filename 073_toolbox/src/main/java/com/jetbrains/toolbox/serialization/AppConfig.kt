/*
 * Holds an application's settings as read by kotlinx.serialization, with a default for every key,
 * and maps a directory key to a File. The companion builds a string table once, when the class
 * loads: decodeStrings splits each blob into length-prefixed chunks, then xorChars masks each
 * character by its position and the blob's key. resolveFile compares its argument against table
 * entries, and each directory getter turns a path from defaultConfigDirectories into a File.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.FileUtils
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    @SerialName("product_code")
    val productCode: String = "",
    val vmoptionsFilename: String = "",
    @SerialName("vmoptions_content")
    val vmoptionsContent: String = "",
    @SerialName("user_vmoptions_path")
    val userVmoptionsPath: String = "",
    @SerialName("incompatible_vmoptions")
    val incompatibleVmoptions: List<String> = emptyList(),
    @SerialName("startup_wm_class")
    val startupWmClass: String = "",
    @SerialName("shell_script_name")
    val shellScriptName: String? = null,
    val plugins: List<RecentProjectsConfig> = emptyList(),
    @SerialName("default_config_directories")
    val defaultConfigDirectories: PathSettings = PathSettings(),
    @SerialName("java_path")
    val javaPath: String = ""
) {
    companion object {
        /** String table, decoded once when the class is loaded. */
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // The table has 27 slots, and count advances once per chunk across both blobs.
            val result = arrayOfNulls<String>(27)
            var count = 0

            // Each blob is a run of length-prefixed chunks; the first chunk's length is passed in.
            fun decodeBlob(blob: String, firstLength: Int, key: Int) {
                var chunkLength = firstLength
                // Starting at -1 skips the length character before each chunk. With a first length
                // of 3, the first chunk is substring(0, 3); the character at 3 gives the next
                // length L, and that chunk is substring(4, 4 + L).
                var index = -1
                while (true) {
                    index++
                    result[count++] = xorChars(key, prepareChars(blob.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= blob.length) return
                    chunkLength = blob[index].code
                }
            }

            decodeBlob("", 16, 124)
            decodeBlob("", 24, 45)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character chunk gets an extra XOR with 0x25; an empty chunk would fail at
            // chars[0].
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        private fun xorChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters. For example, index 8 gives 8 % 7 = 1,
                // so mask 5, and that character is XORed with key xor 5.
                val mask = when (index % 7) {
                    0 -> 35
                    1 -> 5
                    2 -> 94
                    3 -> 42
                    4 -> 39
                    5 -> 53
                    else -> 37
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Matching uses string equality. Any unmatched key returns File("") rather than null.
     */
    fun resolveFile(directory: String): File {
        return when (directory) {
            strings[4] -> logDirectory
            strings[0] -> configDirectory
            strings[18] -> pluginsDirectory
            strings[23] -> cacheDirectory
            else -> File("")
        }
    }

    /**
     * Each getter builds a new File on every access, after FileUtils normalizes the slashes.
     */
    val configDirectory: File
        get() = File(FileUtils.normalizeSlashes(defaultConfigDirectories.systemPath))

    val cacheDirectory: File
        get() = File(FileUtils.normalizeSlashes(defaultConfigDirectories.configPath))

    val logDirectory: File
        get() = File(FileUtils.normalizeSlashes(defaultConfigDirectories.pluginsPath))

    val pluginsDirectory: File
        get() = File(FileUtils.normalizeSlashes(defaultConfigDirectories.logPath))
}
